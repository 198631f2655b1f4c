/*
 * Immutable value describing one registered service: identity strings, product and type, a derived
 * LsppType, a key-to-value attribute map and a set of endpoints. The constructor checks the
 * required fields and turns a null node id into an empty string. It copies the attributes into a
 * map and converts each raw endpoint through createEndpoint, dropping any it cannot build.
 * Equality and hash cover the id, node id, site id, owner id, endpoints and version, so services
 * that differ only in names, product, type or attributes compare equal.
 */
package com.vmware.srm.client.topology.impl.lspp.monitor.model;

import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LsppService {
   private static final Logger LOGGER              = LoggerFactory.getLogger( LsppService.class );

   private final String        _id;
   private final String        _serviceVersion;
   private final String        _serviceNameDefault;
   private final String        _serviceNameResourceKey;
   private final String        _serviceDescriptionResourceKey;
   private final String        _siteId;
   private final String        _nodeId;
   private final String        _ownerId;
   private final String        _product;
   private final String        _type;
   private final Types.LsppType     _serviceType;
   /**
    * Holds only the endpoints that converted successfully; endpoints that are equal to each other
    * are merged into one entry.
    */
   private final Set<LsppServiceEndpoint> _endpoints;
   /**
    * Built from the attribute collection; if two attributes share a key, the one that comes later
    * in iteration order wins.
    */
   private final Map<String, String> _attributeValueByKey;
   /**
    * Cached on the first hashCode call; all the hashed fields are fixed after construction.
    */
   private Integer             _hashCode;

   /**
    * Converts one raw endpoint. When LsppServiceEndpoint rejects a null type, protocol or url, it
    * logs the endpoint's string form and returns null instead of throwing, so the constructor can
    * skip that endpoint.
    */
   private static LsppServiceEndpoint createEndpoint( LsppService service,
                                                      ServiceRegistration.Endpoint endpoint ) {
      if ( service == null ) {
         throw new IllegalArgumentException( "service" );
      }

      if ( endpoint == null ) {
         throw new IllegalArgumentException( "endpoint" );
      }

      try {
         return new LsppServiceEndpoint(
               endpoint.getEndpointType().getType(),
               endpoint.getEndpointType().getProtocol(),
               endpoint.getUrl(),
               endpoint.getSslTrust() );
      } catch ( IllegalArgumentException iae ) {
         LOGGER.error( "Failed to create LsppServiceEndpoint from endpoint " + endpoint, iae );

         return null;
      }
   }

   public LsppService( String id,
                       String serviceVersion,
                       String serviceNameDefault,
                       String name,
                       String description,
                       String nodeId,
                       String siteId,
                       String ownerId,
                       String product,
                       String type,
                       Collection<ServiceRegistration.Attribute> attributes,
                       Collection<ServiceRegistration.Endpoint> endpoints ) {
      // siteId, id, serviceVersion, ownerId, product and type are required; the default name, name
      // key and description key may be null.
      if ( siteId == null ) {
         throw new IllegalArgumentException( "siteId" );
      }

      if ( id == null ) {
         throw new IllegalArgumentException( "id" );
      }

      if ( serviceVersion == null ) {
         throw new IllegalArgumentException( "serviceVersion" );
      }

      if ( ownerId == null ) {
         throw new IllegalArgumentException( "ownerId" );
      }

      if ( product == null ) {
         throw new IllegalArgumentException( "product" );
      }

      if ( type == null ) {
         throw new IllegalArgumentException( "type" );
      }

      // Using an empty string keeps a missing node id comparable in equals and hashCode; a service
      // built with a null node id and one built with an empty node id match on this field.
      if ( nodeId == null ) {
         nodeId = "";
      }

      _id = id;
      _serviceVersion = serviceVersion;
      _serviceNameDefault = serviceNameDefault;
      _serviceNameResourceKey = name;
      _serviceDescriptionResourceKey = description;
      _nodeId = nodeId;
      _siteId = siteId;
      _ownerId = ownerId;
      _product = product;
      _type = type;
      // Derived from product and type together through the Types.LsppType lookup.
      _serviceType = Types.LsppType.get( new ServiceRegistration.ServiceType( product, type ) );

      // Null and empty inputs both get an empty immutable map, so no HashMap is allocated.
      if ( attributes == null || attributes.isEmpty() ) {
         _attributeValueByKey = Collections.emptyMap();
      } else {
         _attributeValueByKey = new HashMap<String, String>( attributes.size() );

         for ( ServiceRegistration.Attribute attr : attributes ) {
            _attributeValueByKey.put( attr.getKey(), attr.getValue() );
         }
      }

      // Example: three raw endpoints, one with a null url, produce a set of two; if those two are
      // also equal to each other, the set holds one.
      if ( endpoints == null || endpoints.isEmpty() ) {
         _endpoints = Collections.emptySet();
      } else {
         _endpoints = new HashSet<LsppServiceEndpoint>( endpoints.size() );

         for ( ServiceRegistration.Endpoint ep : endpoints ) {
            LsppServiceEndpoint lsppEndpoint = createEndpoint( this, ep );

            if ( lsppEndpoint != null ) {
               _endpoints.add( lsppEndpoint );
            }
         }
      }
   }

   public String getId() {
      return _id;
   }

   public String getServiceVersion() {
      return _serviceVersion;
   }

   public String getServiceNameDefault() {
      return _serviceNameDefault;
   }

   public String getServiceNameResourceKey() {
      return _serviceNameResourceKey;
   }

   public String getServiceDescriptionResourceKey() {
      return _serviceDescriptionResourceKey;
   }

   public String getOwnerId() {
      return _ownerId;
   }

   public String getNodeId() {
      return _nodeId;
   }

   public String getSiteId() {
      return _siteId;
   }

   public String getProduct() {
      return _product;
   }

   public String getType() {
      return _type;
   }

   public Types.LsppType getServiceType() {
      return _serviceType;
   }

   public Set<LsppServiceEndpoint> getEndpoints() {
      // A read-only view over the endpoint set, which is not reassigned after construction.
      return Collections.unmodifiableSet( _endpoints );
   }

   public Map<String, String> getAttributes() {
      return Collections.unmodifiableMap( _attributeValueByKey );
   }

   @Override
   public int hashCode() {
      if ( _hashCode == null ) {
         // Uses the same six fields as equals so that equal services hash alike.
         _hashCode = HashUtils.getHashCode(
               new Object[] { _id, _nodeId, _siteId, _ownerId, _endpoints, _serviceVersion } );
      }

      return _hashCode;
   }

   @Override
   public boolean equals( Object obj ) {
      if ( this == obj ) {
         return true;
      }

      if ( obj == null ) {
         return false;
      }

      if ( ! ( obj instanceof LsppService ) ) {
         return false;
      }

      LsppService other = (LsppService) obj;

      // Example: two registrations with the same ids, version and endpoints but different
      // attributes or display names are equal, so a HashMap keyed by them keeps only one.
      return HashUtils.areEqual( _id, other._id ) &&
             HashUtils.areEqual( _nodeId, other._nodeId ) &&
             HashUtils.areEqual( _siteId, other._siteId ) &&
             HashUtils.areEqual( _ownerId, other._ownerId ) &&
             HashUtils.areEqual( _endpoints, other._endpoints ) &&
             HashUtils.areEqual( _serviceVersion, other._serviceVersion );
   }

   @Override
   public String toString() {
      Map<String, Object> members = new HashMap();
      members.put( "_id", _id );
      members.put( "_serviceVersion", _serviceVersion );
      members.put( "_serviceNameDefault", _serviceNameDefault );
      members.put( "_serviceNameResourceKey", _serviceNameResourceKey );
      members.put( "_serviceDescriptionResourceKey", _serviceDescriptionResourceKey );
      members.put( "_siteId", _siteId );
      members.put( "_nodeId", _nodeId );
      members.put( "_ownerId", _ownerId );
      members.put( "_product", _product );
      members.put( "_type", _type );
      members.put( "_attributes", _attributeValueByKey );
      members.put( "_endpoints", _endpoints );

      return StringUtils.getToStringValue( "LsppService", members );
   }
}
