/*
 * Fills provider-specific fields of a VM protection group; in this base converter, that is only
 * the provider type, which it sets to Hbr.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HbrProviderSettingsConverter<T extends IeVmProtectionGroup> implements ConfigurableConverter {

   /**
    * Property results passed in at construction and kept for subclasses.
    */
   protected final PcResult _pcResult;

   public HbrProviderSettingsConverter(PcResult pcResult) {
      this._pcResult = pcResult;
   }

   public void fromVmodl(T ieProtectionGroup, ManagedObjectReference vmProtectionGroup) {
      ieProtectionGroup.setProviderType(IeVmProtectionGroup.IeProviderType.Hbr);
   }
}
