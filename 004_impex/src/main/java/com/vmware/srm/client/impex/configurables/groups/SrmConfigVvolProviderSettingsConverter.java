/*
 * Fixes the vVol settings converter's group type to IeSrmConfigVmProtectionGroup and passes the
 * property result and both domain info arrays to the base constructor unchanged.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;

/**
 * @see VvolProviderSettingsConverter
 */
public class SrmConfigVvolProviderSettingsConverter
      extends VvolProviderSettingsConverter<IeSrmConfigVmProtectionGroup> {

   public SrmConfigVvolProviderSettingsConverter(PcResult pcResult, DomainInfo[] localDomainInfos,
                                                 DomainInfo[] remoteDomainInfos) {
      super(pcResult, localDomainInfos, remoteDomainInfos);
   }
}
