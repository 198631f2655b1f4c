/*
 * Lists the VMs on the vCenter behind the plan's SRM server that could be suspended during
 * recovery, and flags those the plan already suspends. handle starts two independent promises. One
 * goes from the SRM server to its vCenter service instance, then its content, then its root
 * folder, then a property-collector query over all VMs. The other reads the plan's VMs to suspend.
 * thenCombine joins them once both resolve and marks each candidate by membership in the plan's
 * set. The candidates leave out templates, fault-tolerance VMs whose role is not primary, and VMs
 * whose managing extension key contains "com.vmware.vcDr".
 */
package com.vmware.srm.client.plans.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.actions.data.SuspendVm;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides the VMs that can be suspended for a given recovery plan, marking the ones already
 * selected for suspension.
 */
@DrInputType(MoRefData.class)
public class PlanVmsToSuspendDataHandler implements SrmRequestHandler {

   /**
    * Fault-tolerance role value that marks the primary VM; any other role value excludes a
    * fault-tolerant VM.
    */
   private static final int PRIMARY_FT_ROLE_VALUE = 1;

   @Override
   public Promise<DrDataList<SuspendVm>> handle(DrData data, SrmRequestContext context) {
      MoRefData planMoRef = (MoRefData) data;
      Promise<Set<SuspendVm>> allVmsPromise =
            ((SrmServersView) context.view()).getSrmBy(planMoRef.getServerGuid())
                  .thenCompose(srmServer -> ((VcService) srmServer.vc().service()).getServiceInstance())
                  .thenCompose(serviceInstance -> {
                     FuturePromise<ServiceInstanceContent> siContentPromise = new FuturePromise<>();
                     // getContent is callback-style; the FuturePromise completes with the content,
                     // which supplies the root folder for the VM query.
                     serviceInstance.getContent(siContentPromise);
                     return siContentPromise;
                  })
                  .thenCompose(siContent -> getAllVms(siContent.getRootFolder(),
                        (SrmServersView) context.view()));

      Promise<RecoveryPlan.KeyedVm[]> vmsToSuspendPromise =
            PlanUtil.getRecoveryPlanVmsToSuspend((SrmServersView) context.view(), planMoRef);

      return allVmsPromise.thenCombine(vmsToSuspendPromise, (allVms, keyedVms) -> {

         // The plan's keyed VMs are converted to MoRefData so they can be compared directly with
         // each candidate's MoRefData.
         Set<MoRefData> suspendVms = Arrays.stream(keyedVms)
               .map(keyedVm -> new MoRefData(keyedVm.getVm()))
               .collect(Collectors.toSet());

         // Each candidate is rebuilt with its suspend flag set. Collecting into a Set gives no
         // ordering guarantee for the returned list.
         Set<SuspendVm> candidateVms = allVms.stream()
               .map(vm -> new SuspendVm(vm.getVmMoRef(), vm.getName(),
                     suspendVms.contains(vm.getVmMoRef())))
               .collect(Collectors.toSet());

         return new DrDataList<>(candidateVms);
      });
   }

   private Promise<Set<SuspendVm>> getAllVms(ManagedObjectReference vcRootFolder,
         SrmServersView view) {
      PropertyCollector.FilterSpec filterSpec = createVcVmFilterSpec(vcRootFolder);
      // Filters run in order: templates go first, then fault-tolerance VMs that are not primary,
      // then VMs whose managing extension key contains "com.vmware.vcDr". Only the VMs that pass
      // get a SuspendVm with reference and name.
      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[] { filterSpec })
            .thenApply(pcResult -> pcResult.getMoRefs().stream()
                  .filter(vmRef -> !isTemplate(pcResult, vmRef)
                        && isPrimaryOrNonFtVm(pcResult, vmRef)
                        && !isManagedBySrm(pcResult, vmRef))
                  .map(vmRef -> {
                     SuspendVm vmToSuspend = new SuspendVm();
                     vmToSuspend.setVmMoRef(new MoRefData(vmRef));
                     vmToSuspend.setName((String) pcResult.getProperty(vmRef, "name"));
                     return vmToSuspend;
                  })
                  .collect(Collectors.toSet()));
   }

   /**
    * Builds a single filter over VirtualMachine objects only, fetching name plus the four
    * properties the exclusion checks read, reached by traversal from the vCenter root folder.
    */
   private PropertyCollector.FilterSpec
         createVcVmFilterSpec(ManagedObjectReference vcRootFolder) {
      PropertyCollector.PropertySpec vmPropertySpec = new PropertyCollector.PropertySpec(
            PCUtil.getTypeName("VirtualMachine"),
            false,
            new String[] {
                  "name",
                  VIRTUAL_MACHINE.CONFIG_.FT_INFO_.ROLE,
                  VIRTUAL_MACHINE.CONFIG_.MANAGED_BY_.EXTENSION_KEY,
                  VIRTUAL_MACHINE.CONFIG_.TEMPLATE,
                  VIRTUAL_MACHINE.RUNTIME_.FAULT_TOLERANCE_STATE
            });

      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(vcRootFolder, true);

      // Walk folders recursively and through datacenters into their VM folders
      ObjectSpecBuilder.TraversalSpecBuilder folderTraversal = specBuilder.traverseTo("childEntity");
      ObjectSpecBuilder.TraversalSpecBuilder dcTraversal =
            folderTraversal.traverseTo("Datacenter", "vmFolder", false);
      // The loops let the traversal follow nested folders, step from a folder into a datacenter,
      // and from a datacenter's vmFolder back into folders. Without them, only the root's direct
      // children would be searched.
      folderTraversal.loopTo(folderTraversal.getName());
      folderTraversal.loopTo(dcTraversal.getName());
      dcTraversal.loopTo(folderTraversal.getName());

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(
            new PropertyCollector.PropertySpec[] {
                  vmPropertySpec
            },
            new PropertyCollector.ObjectSpec[] {
                  specBuilder.build()
            },
            true);
      return filterSpec;
   }

   private boolean isTemplate(PcResult pcResult, ManagedObjectReference vmRef) {
      // A missing template property counts as not a template.
      Boolean isTemplate = (Boolean) pcResult.getProperty(vmRef, VIRTUAL_MACHINE.CONFIG_.TEMPLATE);
      return isTemplate != null && isTemplate;
   }

   private boolean isPrimaryOrNonFtVm(PcResult pcResult, ManagedObjectReference vmRef) {
      // A VM is kept if fault tolerance is not configured, or if its role equals the primary
      // value. For example, a configured VM with role 2, or with a null role, is excluded.
      VirtualMachine.FaultToleranceState ftState =
            (VirtualMachine.FaultToleranceState) pcResult.getProperty(vmRef,
                  VIRTUAL_MACHINE.RUNTIME_.FAULT_TOLERANCE_STATE);
      Integer ftRole = (Integer) pcResult.getProperty(vmRef, VIRTUAL_MACHINE.CONFIG_.FT_INFO_.ROLE);
      return ftState == VirtualMachine.FaultToleranceState.notConfigured
            || (ftRole != null && ftRole == PRIMARY_FT_ROLE_VALUE);
   }

   private boolean isManagedBySrm(PcResult pcResult, ManagedObjectReference vmRef) {
      // The check is a substring match, so any extension key that contains this text marks the VM
      // as managed and excludes it; a null key keeps the VM.
      String managedByExtKey = (String) pcResult.getProperty(vmRef,
            VIRTUAL_MACHINE.CONFIG_.MANAGED_BY_.EXTENSION_KEY);
      return managedByExtKey != null && managedByExtKey.contains("com.vmware.vcDr");
   }
}
