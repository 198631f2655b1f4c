/*
 * Lists the VMs that the group's providerDetails associate with it and marks which of them the
 * group already protects. One property collector query reads the group's providerDetails together
 * with the VM reference of each object reached through protectedVm. A second query reads the names
 * of the associated VMs. Each associated VM becomes an HbrVmData entry that is preselected, marked
 * included and given a localized replication status, and the list is wrapped in a DrDataList.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.VmUtil;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.HbrVmData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.VmProtectionStatus;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.hbrProvider.GroupDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the HBR protected vms for vm protection group.
 *
 * See below for an example output:
 * "data": {
 *       "@type": "com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList",
 *       "data": [
 *           {
 *              "@type": "com.vmware.srm.client.groups.wizard.addEditGroup.data.HbrVmData",
 *              "vm": ,
 *              "selected": true,
 *              "name": "my_vm_name",
 *              "protectionStatus": "INCLUDED",
 *              "isProtected": true,
 *              "replicationStatus" : "Sync in progress"
 *           }
 *           ...
 *       ]
 *   }
 */
@DrInputType(MoRefData.class)
public class HbrProtectedVmsDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory
         .getLogger(HbrProtectedVmsDataHandler.class);

   @Override
   public Promise<? extends DrDataList<HbrVmData>> handle(
         DrData input, SrmRequestContext context) {
      final MoRefData moref = (MoRefData) input;
      return getProtectedVmsInfo(moref, (SrmServersView) context.view())
            .thenApply(DrDataList::new);
   }

   private Promise<List<HbrVmData>>
         getProtectedVmsInfo(ManagedObjectReference protectionGroup,
               SrmServersView view) {
      LOGGER.trace("Getting hbr protected vms info for vms in protection group" +
            " [{}]", protectionGroup);
      // Starts at the group and follows its protectedVm property, so a single query covers both
      // the group and each protected-VM object.
      final ObjectSpecBuilder builder = new ObjectSpecBuilder(protectionGroup);
      builder.traverseTo("protectedVm");
      // Only two properties are requested: providerDetails on the group type and the VM reference
      // on the protected-VM type. getProtectedVms relies on the result holding objects of just
      // these kinds.
      PropertyCollector.FilterSpec spec = PCUtil.createFilterSpec(builder.build(),
            PCUtil.createPropertySpec("DrReplicationVmProtectionGroup",
                  "providerDetails"),
            PCUtil.createPropertySpec("DrReplicationProtectedVm",
                  PROTECTED_VM.VM_INFO_.VM));
      return PCUtil
            .retrieveProperties(view, spec)
            .thenCompose(pcResult -> {
               // References of the VMs already protected; they set isProtected for each associated
               // VM.
               List<ManagedObjectReference> protectedVms = getProtectedVms(
                     pcResult);
               GroupDetails groupDetails = (GroupDetails) pcResult
                     .getProperty(protectionGroup,
                           "providerDetails");
               // The provider's associated VMs, not the protected-VM list, decide which entries
               // appear in the output.
               GroupDetails.AssociatedVmInfo[] associatedVms = groupDetails.associatedVm;
               List<HbrVmData> result = new LinkedList<>();
               // isEmpty is true for both null and zero length. In that case the name query is
               // skipped and an empty list resolves at once.
               if (ArrayUtils.isEmpty(associatedVms)) {
                  // no vms in group
                  return Promises.resolve(result);
               }
               Promise<Map<ManagedObjectReference, String>> namesPromise = getVmNames(
                     view, getVms(associatedVms));
               return namesPromise.thenApply(names -> {
                  // Entries follow the order of associatedVms. A VM listed twice there yields two
                  // entries, even though its name was fetched only once through the set.
                  for (GroupDetails.AssociatedVmInfo vmInfo : associatedVms) {
                     // The name map was built from these same keys, so each lookup finds an entry:
                     // either the real name or the fallback.
                     result.add(generateHbrVmDataFromAssociatedVmInfo(
                           names.get(vmInfo.key),
                           vmInfo, protectedVms.contains(vmInfo.key)));
                  }
                  LOGGER.trace("Found {} hbr protected vms in protection group [{}]",
                        result.size(), protectionGroup);
                  return result;
               });
         });
   }

   /**
    * Every result object other than the group itself is a protected VM, so its VM property gives
    * the reference of the protected virtual machine.
    */
   private List<ManagedObjectReference> getProtectedVms(PcResult pcResult) {
      return pcResult.getMoRefs().stream()
            .filter(moref -> !"DrReplicationVmProtectionGroup".equals(
                  moref.getType()))
            .map(moref -> (ManagedObjectReference)pcResult.getProperty(moref,
                  PROTECTED_VM.VM_INFO_.VM)).collect(Collectors.toList());
   }

   /**
    * Collecting into a set drops duplicate keys, so each VM name is requested only once.
    */
   private Set<ManagedObjectReference>
         getVms(GroupDetails.AssociatedVmInfo[] associatedVms) {
      return Arrays.stream(associatedVms)
            .map(vmInfo -> vmInfo.key)
            .collect(Collectors.toSet());
   }

   private HbrVmData generateHbrVmDataFromAssociatedVmInfo(
         String name, GroupDetails.AssociatedVmInfo vmInfo,
         boolean isProtected) {
      HbrVmData spec = new HbrVmData();
      spec.vm = new MoRefData(vmInfo.key);
      // The status text comes from a message key built from the computed status; for example, a
      // status whose toString is S is looked up as vm.replicationStatus.S.
      spec.replicationStatus = GroupL10N.localize(
            "vm.replicationStatus." + VmUtil
                  .calculateVmStatus(vmInfo.replicationInfo).toString());
      spec.protectionStatus = VmProtectionStatus.INCLUDED;
      spec.name = name;
      spec.selected = true;
      spec.isProtected = isProtected;
      return spec;
   }

   private Promise<Map<ManagedObjectReference, String>> getVmNames(
         ServersView view, Set<ManagedObjectReference> vms) {
      return PCUtil
            .retrieveProperties(view, vms, "name")
            .thenApply(pcResult -> {
               Map<ManagedObjectReference, String> result = new HashMap<>();
               for (ManagedObjectReference vm : vms) {
                  // Starts with a localized fallback built from the reference's value, so a VM
                  // whose name cannot be read still gets a readable label.
                  String name =
                        GroupL10N.localize("nameNotFoundFormat", vm.getValue());
                  try {
                     name = (String) pcResult
                           .getProperty(vm, "name");
                  } catch (PcResult.PcResultException error) {
                     // The failure is logged and the loop continues. One unreadable name keeps the
                     // fallback for that VM instead of failing the whole request.
                     LOGGER.error("Failed to get vm name.", error.getCause());
                  }
                  result.put(vm, name);
               }
               return result;
            });
   }
}
