/*
 * Describes one row of the datastore list as the list handler builds it: the reference, display
 * name, accessibility and overall status. A row may stand for a datastore cluster as well as a
 * datastore, and the handler always reports clusters as accessible.
 */
package com.vmware.dr.client.shared.datastores.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * One datastore of a vCenter.
 */
public class DatastoreListItemData implements DrData {
   private MoRefData _ref;
   private String _name;
   private boolean _accessible;
   private DatastoreOverallStatus _overallStatus;

   public MoRefData getRef() {
      return _ref;
   }

   public void setRef(MoRefData ref) {
      _ref = ref;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public boolean isAccessible() {
      return _accessible;
   }

   public void setAccessible(boolean accessible) {
      _accessible = accessible;
   }

   public DatastoreOverallStatus getOverallStatus() {
      return _overallStatus;
   }

   public void setOverallStatus(DatastoreOverallStatus overallStatus) {
      _overallStatus = overallStatus;
   }
}
