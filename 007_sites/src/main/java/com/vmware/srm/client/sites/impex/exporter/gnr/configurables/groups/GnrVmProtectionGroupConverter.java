/*
 * Turns a VM-based protection group, given as a managed object reference, into its exported
 * IeGnrVmProtectionGroup form. The constructor builds one HBR, one storage and one vVol
 * provider-settings converter, all sharing the same PcResult. The overridden getters return those
 * same instances on every call. fromVmodl first fills the inherited VM group fields through
 * convertVmPg, then adds group properties read through _pcResult.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups;

import com.vmware.srm.client.impex.configurables.groups.IeProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.VmProtectionGroupConverter;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

public class GnrVmProtectionGroupConverter extends VmProtectionGroupConverter<IeGnrVmProtectionGroup> {

   private final GnrHbrProviderSettingsConverter _hbrProviderExporter;
   private final GnrStorageProviderSettingsConverter _storageProviderExporter;
   private final GnrVvolProviderSettingsConverter _vvolProviderExporter;

   /**
    * hmsServers reaches only the HBR converter, and both domain-info arrays reach only the vVol
    * converter.
    */
   public GnrVmProtectionGroupConverter(
         PcResult pcResult,
         DomainInfo[] localDomainInfos,
         DomainInfo[] remoteDomainInfos,
         Map<String, String> hmsServers) {
      super(pcResult);
      _hbrProviderExporter = new GnrHbrProviderSettingsConverter(
            pcResult, hmsServers);
      _storageProviderExporter = new GnrStorageProviderSettingsConverter(pcResult);
      _vvolProviderExporter = new GnrVvolProviderSettingsConverter(
            pcResult, localDomainInfos, remoteDomainInfos);
   }

   /**
    * Each call returns a new group object. convertVmPg runs before GnrPgPropertiesConverter, so
    * the properties step works on a group that already holds its base VM fields.
    */
   public IeProtectionGroup fromVmodl(ManagedObjectReference protectionGroup) {
      IeGnrVmProtectionGroup ieProtectionGroup = new IeGnrVmProtectionGroup();
      convertVmPg(protectionGroup, ieProtectionGroup);
      GnrPgPropertiesConverter.setFromVmodl(ieProtectionGroup, protectionGroup, _pcResult);
      return ieProtectionGroup;
   }

   @Override
   protected GnrHbrProviderSettingsConverter getHbrProviderSettingsExporter() {
      return _hbrProviderExporter;
   }

   @Override
   protected GnrStorageProviderSettingsConverter getStorageProviderSettingsExporter() {
      return _storageProviderExporter;
   }

   @Override
   protected GnrVvolProviderSettingsConverter getVvolProviderSettingsExporter() {
      return _vvolProviderExporter;
   }

}
