/*
 * Groups LsppNode values under a site id, and a site's identity rests on that id alone.
 */
package com.vmware.srm.client.topology.impl.lspp.monitor.model;

import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LsppSite {
   private final String      _id;
   /**
    * Nodes are keyed by themselves, so node equality (id plus site id) decides what counts as a
    * duplicate; getNodes exposes the keys as a read-only view.
    */
   private final Map<LsppNode, LsppNode>
                             _nodes    = new HashMap<LsppNode, LsppNode>();
   private Integer           _hashCode;

   public LsppSite( String id ) {
      if ( id == null ) {
         throw new IllegalArgumentException( "is" );
      }

      _id = id;
   }

   public String getId() {
      return _id;
   }

   public Set<LsppNode> getNodes() {
      return Collections.unmodifiableSet( _nodes.keySet() );
   }

   @Override
   public int hashCode() {
      // Computed on the first call and then kept, because _id is final.
      if ( _hashCode == null ) {
         _hashCode = HashUtils.getHashCode( new Object[] { _id } );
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

      if ( ! ( obj instanceof LsppSite ) ) {
         return false;
      }

      LsppSite other = (LsppSite) obj;

      // Two sites with the same id are equal whatever nodes they hold.
      return HashUtils.areEqual( _id, other._id );
   }

   @Override
   public String toString() {
      Map<String, Object> members = new HashMap();
      members.put( "_id", _id );
      members.put( "_nodes", _nodes );

      return StringUtils.getToStringValue( "LsppSite", members );
   }
}
