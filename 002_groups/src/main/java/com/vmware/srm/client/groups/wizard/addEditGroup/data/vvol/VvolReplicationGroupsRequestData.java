/*
 * Carries the inputs for a request to fetch VVol replication groups: a selected site and a group,
 * both as MoRefData, and a fault domain id. All three fields start null and are set only through
 * plain setters with no validation. toString prints each field on its own line.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Get Replication Groups request data
 */
public class VvolReplicationGroupsRequestData implements DrData {

   /**
    * Null until setSelectedSite is called. The same holds for the other two fields.
    */
   private MoRefData _selectedSite;
   private FaultDomainId _domainId;
   private MoRefData _groupMoRef;

   public MoRefData getSelectedSite() {
      return _selectedSite;
   }

   public void setSelectedSite(MoRefData selectedSite) {
      this._selectedSite = selectedSite;
   }

   public FaultDomainId getDomainId() {
      return _domainId;
   }

   public void setDomainId(FaultDomainId domainId) {
      this._domainId = domainId;
   }

   public MoRefData getGroupMoRef() {
      return _groupMoRef;
   }

   public void setGroupMoRef(MoRefData groupMoRef) {
      this._groupMoRef = groupMoRef;
   }

   @Override
   public String toString() {
      // Builds a multi-line text with one member per line, for logging.
      return "VvolReplicationGroupsRequestData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_selectedSite = ", this._selectedSite), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_domainId = ", this._domainId), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_groupMoRef = ", this._groupMoRef), false)
            + "\n}";
   }
}
