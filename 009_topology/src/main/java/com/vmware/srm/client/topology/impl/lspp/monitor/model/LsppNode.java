/*
 * Models a node within a site, identified by an id and a site id, and converts lookup-service
 * registration records into LsppService values. createService reads each field of a
 * ServiceRegistration.Info and substitutes empty lists for missing attribute or endpoint arrays.
 * It passes these to the LsppService constructor and returns null when that constructor rejects
 * the input. Node equality and hash use only the id and the site id, so the service set plays no
 * part in identity.
 */
package com.vmware.srm.client.topology.impl.lspp.monitor.model;

import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LsppNode {
   private static final Logger LOGGER        = LoggerFactory.getLogger( LsppNode.class );

   private final String        _id;
   private final String        _siteId;
   /**
    * Each service is stored as its own key, and getServices exposes only the key set, read-only.
    */
   private final Map<LsppService, LsppService>
                               _services = new HashMap<LsppService, LsppService>();
   /**
    * Computed lazily on the first hashCode call; it can be cached because both inputs are final
    * and never reassigned.
    */
   private transient Integer   _hashCode;

   /**
    * Precondition: info is non-null. If LsppService rejects a field, for example a null service id
    * or version, the error is logged and null is returned instead of an exception, so callers must
    * check the result.
    */
   public static LsppService createService( ServiceRegistration.Info info ) {
      if ( info == null ) {
         throw new IllegalArgumentException( "info" );
      }

      String id = info.getServiceId();
      String serviceVersion = info.getServiceVersion();
      String serviceNameDefault = info.getServiceNameDefault();
      String serviceNameResourceKey = info.serviceNameResourceKey;
      String serviceDescriptionResourceKey = info.serviceDescriptionResourceKey;
      String siteId = info.getSiteId();
      String nodeId = info.getNodeId();
      String ownerId = info.getOwnerId();
      ServiceRegistration.ServiceType serviceType = info.getServiceType();

      // A missing service type is replaced by a default instance so that product and type can
      // still be read below; the LsppService constructor decides whether those values are
      // acceptable.
      if ( serviceType == null ) {
         serviceType = new ServiceRegistration.ServiceType();
      }

      String product = serviceType.getProduct();
      String type = serviceType.getType();
      ServiceRegistration.Attribute[] attrs = info.getServiceAttributes();
      ServiceRegistration.Endpoint[] eps = info.getServiceEndpoints();

      try {
         return new LsppService( id, serviceVersion, serviceNameDefault,
               serviceNameResourceKey, serviceDescriptionResourceKey,
               nodeId, siteId, ownerId, product, type,
               attrs == null ? Collections.<ServiceRegistration.Attribute> emptyList() : Arrays.asList( attrs ),
               eps == null ? Collections.<ServiceRegistration.Endpoint> emptyList() : Arrays.asList( eps ) );
      } catch ( IllegalArgumentException iae ) {
         LOGGER.error( "Failed to create LsppService from " + info, iae );

         return null;
      }
   }

   public LsppNode( String id, String siteId ) {
      if ( id == null ) {
         throw new IllegalArgumentException( "id" );
      }

      if ( siteId == null ) {
         throw new IllegalArgumentException( "siteId" );
      }

      _id = id;
      _siteId = siteId;
   }

   public String getId() {
      return _id;
   }

   public String getSiteId() {
      return _siteId;
   }

   public Set<LsppService> getServices() {
      // A live view: later changes to _services show through it, but callers cannot modify it.
      return Collections.unmodifiableSet( _services.keySet() );
   }


   @Override
   public int hashCode() {
      if ( _hashCode == null ) {
         _hashCode = HashUtils.getHashCode( new Object[] { _id, _siteId } );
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

      if ( ! ( obj instanceof LsppNode ) ) {
         return false;
      }

      LsppNode other = (LsppNode) obj;

      // Two nodes with the same id and site id are equal even if their service sets differ.
      return HashUtils.areEqual( _id, other._id ) &&
             HashUtils.areEqual( _siteId, other._siteId );
   }

   @Override
   public String toString() {
      Map<String, Object> members = new HashMap();
      members.put( "_id", _id );
      members.put( "_siteId", _siteId );
      members.put( "_services", _services.keySet() );

      return StringUtils.getToStringValue( "LsppNode", members );
   }
}
