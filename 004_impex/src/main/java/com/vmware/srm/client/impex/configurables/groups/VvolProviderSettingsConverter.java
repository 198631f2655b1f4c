/*
 * Exports the vVol replication settings of a VM protection group into its fault domain record.
 * fromVmodl marks the group as vVol and reads the group details from providerDetails when the
 * protected site is local, or from the peer's provider details otherwise. convertGroupDetails then
 * resolves the fault domain name against the domain info array of that same side and copies each
 * replication group's device group id and name. Missing pieces are logged and stored as null
 * rather than stopping the export.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.dr.vvolProvider.GroupDetails;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for vVol Replication provider settings.
 */
public class VvolProviderSettingsConverter<T extends IeVmProtectionGroup> implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(VvolProviderSettingsConverter.class);

   private final PcResult _pcResult;

   /**
    * Domain info arrays for the local and the remote site, both supplied at construction. The
    * array used is chosen per group by isProtectedSiteLocal.
    */
   private final DomainInfo[] _localDomainInfos;
   private final DomainInfo[] _remoteDomainInfos;

   public VvolProviderSettingsConverter(PcResult pcResult, DomainInfo[] localDomainInfos,
                                        DomainInfo[] remoteDomainInfos) {
      _pcResult = pcResult;
      _localDomainInfos = localDomainInfos;
      _remoteDomainInfos = remoteDomainInfos;
   }

   public void fromVmodl(T ieProtectionGroup, ManagedObjectReference vvolProtectionGroup) {
      ieProtectionGroup.setProviderType(IeVmProtectionGroup.IeProviderType.Vvol);

      GroupDetails vvolDetails = _pcResult.getProperty(
            vvolProtectionGroup,
            ieProtectionGroup.isProtectedSiteLocal()
                  ? "providerDetails"
                  : VM_PROTECTION_GROUP.PEER_.PROVIDER_DETAILS);

      convertGroupDetails(ieProtectionGroup, vvolDetails);
   }

   protected void convertGroupDetails(T ieProtectionGroup, GroupDetails vvolDetails) {
      FaultDomainId pgFaultDomain = vvolDetails.getDomain();

      final String domainInfoId;
      final String domainInfoName;
      // With no fault domain, both id and name stay null, yet a fault domain record is still set
      // on the group.
      if (pgFaultDomain == null) {
         // Should not happen
         domainInfoId = null;
         domainInfoName = null;
         LOGGER.error("vVol protection group '{}' has no fault domain.", ieProtectionGroup.getName());
      } else {
         domainInfoId = pgFaultDomain.id;
         DomainInfo[] domainInfos =  ieProtectionGroup.isProtectedSiteLocal()
                                     ? _localDomainInfos
                                     : _remoteDomainInfos;

         // The name comes from the first domain info whose id.id equals the group's fault domain
         // id. When none matches, an error is logged and the name is null while the id is kept.
         domainInfoName = Arrays.stream(domainInfos)
                                .filter(info -> domainInfoId.equals(info.id.id))
                                .map(DomainInfo::getName)
                                .findFirst()
                                .orElseGet(() -> {
                                   LOGGER.error("vVol protection group '{}' fault domain with id: '{}' cannot be found.",
                                                ieProtectionGroup.getName(), pgFaultDomain.id);
                                   return null;
                                });
      }

      final List<IeVmProtectionGroupReplicationGroup> replicationGroups;
      ReplicationGroupInfo[] pgReplicationGroups = vvolDetails.getReplicationGroups();
      // A null or empty replication group array gives a null list rather than an empty one.
      if (ArrayUtils.isEmpty(pgReplicationGroups)) {
         // Should not happen
         replicationGroups = null;
         LOGGER.warn("No replication groups for vVol protection group: '{}'.", ieProtectionGroup.getName());
      } else {
         // Each replication group becomes one entry holding its device group id string and its
         // name, in array order.
         replicationGroups = Arrays.stream(pgReplicationGroups)
                                   .map(replicationGroup -> {
                                      return new IeVmProtectionGroupReplicationGroup(
                                            replicationGroup.replicationGroup.deviceGroupId.id,
                                            replicationGroup.name);
                                   })
                                   .collect(Collectors.toList());
      }

      ieProtectionGroup.setFaultDomain(
            new IeVmProtectionGroupFaultDomain(domainInfoId, domainInfoName, replicationGroups));
   }
}
