package com.vmware.dr.client.shared.datastores.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Input of the datastore list request. Any reference of the vCenter selects it; datastore
 * clusters are listed themselves or replaced by their member datastores; the list can be limited
 * to datastores on which the user may manage files.
 */
public class DatastoresListRequestData implements DrData {
   private MoRefData _vcRef;
   private boolean _expandDatastoreClusters;
   private boolean _checkFileManagementPrivilege;

   public MoRefData getVcRef() {
      return _vcRef;
   }

   public void setVcRef(MoRefData vcRef) {
      _vcRef = vcRef;
   }

   public boolean isExpandDatastoreClusters() {
      return _expandDatastoreClusters;
   }

   public void setExpandDatastoreClusters(boolean expandDatastoreClusters) {
      _expandDatastoreClusters = expandDatastoreClusters;
   }

   public boolean isCheckFileManagementPrivilege() {
      return _checkFileManagementPrivilege;
   }

   public void setCheckFileManagementPrivilege(boolean checkFileManagementPrivilege) {
      _checkFileManagementPrivilege = checkFileManagementPrivilege;
   }
}
