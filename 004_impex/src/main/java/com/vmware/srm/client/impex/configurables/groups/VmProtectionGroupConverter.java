/*
 * Exports a VM protection group by copying the basic settings, then handing the rest to a
 * provider-specific converter chosen from the type string of the group's provider reference.
 * Subclasses supply the three converters through the abstract getters, which lets each subclass
 * fix the concrete group type T.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VmProtectionGroupConverter<T extends IeVmProtectionGroup> extends ProtectionGroupConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(VmProtectionGroupConverter.class);

   public VmProtectionGroupConverter(PcResult pcResult) {
      super(pcResult);
   }

   protected abstract StorageProviderSettingsConverter<T> getStorageProviderSettingsExporter();

   protected abstract HbrProviderSettingsConverter<T> getHbrProviderSettingsExporter();

   protected abstract VvolProviderSettingsConverter<T> getVvolProviderSettingsExporter();

   protected void convertVmPg(ManagedObjectReference vmProtectionGroup, T ieProtectionGroup) {
      setBasicSettings(vmProtectionGroup, ieProtectionGroup);

      // A provider type matching none of the three names is only logged. The group then keeps its
      // basic settings and gets no provider type or provider settings.
      ManagedObjectReference providerMoRef = _pcResult.getProperty(vmProtectionGroup, "provider");
      String type = providerMoRef.getType();
      if ("DrReplicationStorageProvider".equals(type)) {
         getStorageProviderSettingsExporter().fromVmodl(ieProtectionGroup, vmProtectionGroup);
      } else if ("DrReplicationHbrProvider".equals(type)) {
         getHbrProviderSettingsExporter().fromVmodl(ieProtectionGroup, vmProtectionGroup);
      } else if ("DrReplicationVvolProvider".equals(type)) {
         getVvolProviderSettingsExporter().fromVmodl(ieProtectionGroup, vmProtectionGroup);
      } else {
         // Should not happen
         LOGGER.warn("Unexpected VMPG provider type, provider: {}", providerMoRef);
      }
   }
}
