/*
 * Completes the HBR details of an exported VM protection group after the inherited conversion has
 * run. It reads provider details from a property collector result and turns HMS UUIDs into server
 * names through a map given at construction. Associated VMs become export IDs through the shared
 * ID builder.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups;

import com.vmware.srm.client.impex.configurables.groups.HbrProviderSettingsConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.hbr.IeHbrDetails;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class GnrHbrProviderSettingsConverter extends HbrProviderSettingsConverter<IeGnrVmProtectionGroup> {

   /**
    * Maps HMS UUID to display name; it is only read, through tryGetHmsName.
    */
   private final Map<String, String> _hmsServers;

   public GnrHbrProviderSettingsConverter(PcResult pcResult, Map<String, String> hmsServers) {
      super(pcResult);
      _hmsServers = hmsServers;
   }

   @Override
   public void fromVmodl(IeGnrVmProtectionGroup ieProtectionGroup, ManagedObjectReference vmProtectionGroup) {
      super.fromVmodl(ieProtectionGroup, vmProtectionGroup);
      // Uses local provider details when the protected site is local and the peer's copy
      // otherwise, so the details always come from the protected site's group.
      GroupDetails details = (GroupDetails) _pcResult.getProperty(vmProtectionGroup,
            ieProtectionGroup.isProtectedSiteLocal()
                  ? "providerDetails"
                  : VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);
      IeHbrDetails hbrDetails = new IeHbrDetails(
            tryGetHmsName(details.getProtectedHmsUuid()),
            tryGetHmsName(details.getRecoveryHmsUuid())
      );
      // Associated VMs are set only when the array is non-empty; otherwise the field stays as the
      // constructor left it.
      if (ArrayUtils.isNotEmpty(details.getAssociatedVm())) {
         IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
         hbrDetails.setAssociatedVms(Arrays.stream(details.getAssociatedVm())
               .map(GroupDetails.AssociatedVmInfo::getKey)
               .map(idBuilder::buildId)
               .collect(Collectors.toList()));
      }
      ieProtectionGroup.setHbrDetails(hbrDetails);
   }

   private String tryGetHmsName(String guid) {
      // A UUID that has no entry in the map is exported as the raw UUID, so the result is never
      // null when the map holds no null values.
      return _hmsServers.getOrDefault(guid, guid);
   }
}
