/*
 * Exports the storage-array replication settings of a VM protection group. fromVmodl marks the
 * group as array-based, reads its provider details from the PcResult and dispatches on whether
 * they are protection-side or recovery-side details. Each branch records the array pair key, and
 * subclasses override the two convert methods, calling super first, to add more fields.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storage.ArrayInfo;
import com.vmware.vim.binding.dr.storage.ReplicatedArrayPair;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.GroupRecoveryDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Converter for Storage Replication provider settings
 */
public abstract class StorageProviderSettingsConverter<T extends IeVmProtectionGroup>
      implements ConfigurableConverter {

   protected final PcResult _pcResult;

   public StorageProviderSettingsConverter(PcResult pcResult) {
      _pcResult = pcResult;
   }

   public void fromVmodl(T ieProtectionGroup, ManagedObjectReference vmProtectionGroup) {
      // The provider type is set before the null check, so a group with no provider details is
      // still exported as array-based.
      ieProtectionGroup.setProviderType(IeVmProtectionGroup.IeProviderType.Abr);

      ProtectionGroup.ReplicationProviderGroupDetails details = _pcResult.getProperty(vmProtectionGroup, "providerDetails");
      if (details == null) {
         return;
      }

      if (details instanceof GroupProtectionDetails) {
         convertProtectionDetails(vmProtectionGroup, (GroupProtectionDetails) details, ieProtectionGroup);
      } else if (details instanceof GroupRecoveryDetails) {
         convertRecoveryDetails(vmProtectionGroup, (GroupRecoveryDetails) details, ieProtectionGroup);
      } else {
         // Any other details type stops the export with an exception rather than producing a
         // partial group.
         throw new IllegalStateException("ProtectionGroupProviderDetails not null && not GPD && not GRD.");
      }
   }

   protected void convertProtectionDetails(ManagedObjectReference vmProtectionGroup,
                                           GroupProtectionDetails details,
                                           T ieProtectionGroup) {
      ManagedObjectReference apRef = details.array;
      ArrayInfo arrayInfo = _pcResult.getProperty(apRef, "info");
      ieProtectionGroup.setArrayPairKey(arrayInfo.getKey());
   }

   protected void convertRecoveryDetails(ManagedObjectReference vmProtectionGroup,
                                         GroupRecoveryDetails details,
                                         T ieProtectionGroup) {
      ManagedObjectReference apRef = details.array;
      // On the recovery side the key is the peer's array id, read through the array reference. A
      // null peer returns early and leaves the key unset.
      ReplicatedArrayPair.Peer peer = _pcResult.getProperty(apRef, "peer");
      if (peer == null) {
         return;
      }
      ieProtectionGroup.setArrayPairKey(peer.getArrayId());
   }
}
