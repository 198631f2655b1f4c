/*
 * Builds an import/export protection group object from a VM protection group reference. General
 * properties are copied first through SrmConfigPgPropertiesConverter, then the inherited
 * convertVmPg picks a provider-specific converter. The three provider converters are created once
 * in the constructor with the same PcResult, and the getters hand them to the base class. Only the
 * vVol converter also receives the local and remote domain info arrays.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SrmConfigVmProtectionGroupConverter extends VmProtectionGroupConverter<IeSrmConfigVmProtectionGroup> {

   private final SrmConfigStorageProviderSettingsConverter _storageProviderExporter;
   private final SrmConfigHbrProviderSettingsConverter _hbrProviderExporter;
   private final SrmConfigVvolProviderSettingsConverter _vvolProviderExporter;

   public SrmConfigVmProtectionGroupConverter(PcResult pcResult,
                                              DomainInfo[] localDomainInfos, DomainInfo[] remoteDomainInfos) {
      super(pcResult);
      _storageProviderExporter = new SrmConfigStorageProviderSettingsConverter(pcResult);
      _hbrProviderExporter = new SrmConfigHbrProviderSettingsConverter(pcResult);
      // The vVol converter needs both domain arrays because it resolves fault domain names from
      // the local or the remote array, depending on which site is protected.
      _vvolProviderExporter = new SrmConfigVvolProviderSettingsConverter(pcResult,
                                                                         localDomainInfos, remoteDomainInfos);
   }

   /**
    * @param protectionGroupMoRef VmProtectionGroup MoRef
    * @return Ie protection group
    */
   public IeSrmConfigVmProtectionGroup fromVmodl(ManagedObjectReference protectionGroupMoRef) {
      IeSrmConfigVmProtectionGroup ieProtectionGroup = new IeSrmConfigVmProtectionGroup();
      SrmConfigPgPropertiesConverter.setFromVmodl(ieProtectionGroup, protectionGroupMoRef, _pcResult);
      convertVmPg(protectionGroupMoRef, ieProtectionGroup);
      return ieProtectionGroup;
   }

   protected SrmConfigStorageProviderSettingsConverter getStorageProviderSettingsExporter() {
      return _storageProviderExporter;
   }

   protected SrmConfigHbrProviderSettingsConverter getHbrProviderSettingsExporter() {
      return _hbrProviderExporter;
   }

   protected SrmConfigVvolProviderSettingsConverter getVvolProviderSettingsExporter() {
      return _vvolProviderExporter;
   }
}
