/*
 * Brings a recovery plan's list of VMs to suspend in line with a requested list by reconfiguring
 * the plan. handle reads the plan's current suspend list and splits the difference into VMs to add
 * and VMs to remove. processData then fetches the plan's state info and its recovery manager
 * independently, builds a RecoveryPlanSpec and starts reconfigurePlan. The reconfigure task
 * reference flows back to handle, which pairs it with the plan in an OperationResult.
 */
package com.vmware.srm.client.plans.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.actions.data.SuspendVm;
import com.vmware.srm.client.plans.actions.data.SuspendVmsData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryPlanSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Registered for SuspendVmsData input; handle casts the incoming DrData to that type without
 * checking it.
 */
@DrInputType(SuspendVmsData.class)
public class PlanVmsToSuspendMutationHandler implements SrmRequestHandler {
   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      SuspendVmsData data = (SuspendVmsData) input;
      MoRefData plan = data.getPlanMoRef();
      // Only the VM reference of each SuspendVm is kept, and together they form the full target
      // list, not a delta.
      List<MoRefData> vmsToSuspend = Arrays.stream(data.getVmsToSuspend())
            .map(SuspendVm::getVmMoRef).collect(Collectors.toList());
      return PlanUtil
            .getRecoveryPlanVmsToSuspend((SrmServersView) context.view(), plan)
            .thenCompose(keyedVmsArr -> {
               List<MoRefData> keyedVms = Arrays.stream(keyedVmsArr)
                     .map(RecoveryPlan.KeyedVm::getVm).map(MoRefData::new)
                     .collect(Collectors.toList());
               List<MoRefData> vmsToRemove = buildVmsToRemove(keyedVms, vmsToSuspend);
               List<MoRefData> vmsToAdd = buildVmsToAdd(keyedVms, vmsToSuspend);
               return processData((SrmServersView) context.view(), plan, vmsToRemove, vmsToAdd);
            }).thenApply(taskMoRef -> buildOperationResult(plan, taskMoRef));
   }

   /**
    * Resolves to the reconfigure task reference. The reconfigure call runs only after both the
    * spec built from the state info and the recovery manager are available.
    */
   private Promise<MoRefData> processData(SrmServersView view, MoRefData plan,
         List<MoRefData> vmsToRemove, List<MoRefData> vmsToAdd) {
      Promise<RecoveryPlanSpec> specPromise = PCUtil
            .<RecoveryPlan.StateInfo>retrieveProperty(view, plan, RECOVERY_PLAN.INFO_.STATE_INFO)
            .thenApply(info -> getRecoveryPlanSpec(vmsToAdd, vmsToRemove, info));


      // The recovery manager comes from the SRM server named by the plan reference's server GUID.
      Promise<RecoveryManager> recoveryManagerPromise = PlanUtil
            .getRecoveryManager(view, plan.getServerGuid());

      return recoveryManagerPromise.thenCombineCompose(specPromise, (recoveryManager, spec) -> {
         // reconfigurePlan reports its task through this callback promise, which becomes the
         // combined result.
         FuturePromise<ManagedObjectReference> taskFP = new FuturePromise<>();
         recoveryManager.reconfigurePlan(plan, spec, taskFP);
         return taskFP;
      }).thenApply(MoRefData::new);
   }

   /**
    * Keys each reference by its value string only, ignoring type and server GUID. Collectors.toMap
    * throws IllegalStateException when two references share a value, so a list that repeats a VM
    * fails here.
    */
   private Map<String, MoRefData> buildValueToRefMap(List<MoRefData> vmMoRefs) {
      return vmMoRefs.stream()
            .map(MoRefData::new)
            .collect(Collectors.toMap(ManagedObjectReference::getValue, Function.identity()));
   }

   /**
    * Keeps the current suspend VMs whose value is missing from the requested list, checked through
    * the map rather than by scanning the list.
    */
   private List<MoRefData> buildVmsToRemove(List<MoRefData> keyedVms,
         List<MoRefData> suspendVms) {
      Map<String, MoRefData> suspendVmValueToRef = buildValueToRefMap(suspendVms);
      return keyedVms.stream()
            .filter(vmMoRef -> !suspendVmValueToRef.containsKey(vmMoRef.getValue()))
            .collect(Collectors.toList());
   }

   /**
    * Keeps the requested VMs whose value is not yet on the plan's suspend list, in request order.
    */
   private List<MoRefData> buildVmsToAdd(List<MoRefData> keyedVms,
         List<MoRefData> suspendVms) {
      Map<String, MoRefData> keyedVmValueToRef = buildValueToRefMap(keyedVms);
      return suspendVms.stream()
            .filter(suspendVm -> !keyedVmValueToRef.containsKey(suspendVm.getValue()))
            .collect(Collectors.toList());
   }

   /**
    * Both lists go into one SiteSpec. It is placed in localSettings when the plan state reports
    * the recovery site as local and in remoteSettings otherwise; the other settings field stays
    * unset.
    */
   private RecoveryPlanSpec getRecoveryPlanSpec(List<MoRefData> vmsToAdd,
                                                List<MoRefData> vmsToRemove,
                                                RecoveryPlan.StateInfo stateInfo) {
      RecoveryPlanSpec spec = new RecoveryPlanSpec();
      RecoveryPlanSpec.SiteSpec siteSpec = new RecoveryPlanSpec.SiteSpec();
      siteSpec.suspendVmsToAdd = createKeyedVmsArray(vmsToAdd);
      siteSpec.suspendVmsToRemove = vmsToRemove
            .toArray(new ManagedObjectReference[vmsToRemove.size()]);
      if (PlanUtil.isRecoverySiteLocal(stateInfo.getState())) {
         spec.localSettings = siteSpec;
      } else {
         spec.remoteSettings = siteSpec;
      }
      return spec;
   }

   /**
    * Keys run 0, 1, 2 in list order, so [vm-3, vm-5] gets keys 0 and 1. The AtomicInteger is a
    * mutable counter the lambda can capture, and an empty list gives an empty array.
    */
   private RecoveryPlan.KeyedVm[] createKeyedVmsArray(List<MoRefData> vmsToAdd) {
      AtomicInteger counter = new AtomicInteger(0);
      return vmsToAdd.stream()
            .map(vmMoRef -> {
               RecoveryPlan.KeyedVm keyedVm = new RecoveryPlan.KeyedVm();
               keyedVm.key = counter.getAndIncrement();
               keyedVm.vm = vmMoRef;
               return keyedVm;
            })
            .collect(Collectors.toList())
            .toArray(new RecoveryPlan.KeyedVm[vmsToAdd.size()]);
   }

   /**
    * The entity is the plan named in the request and the task is the reconfigure task, wrapped as
    * MoRefData.
    */
   private OperationResult buildOperationResult(MoRefData entity,
                                                ManagedObjectReference taskMoRef) {
      OperationResult result = new OperationResult();
      result.setEntity(entity);
      result.setTask(new MoRefData(taskMoRef));
      return result;
   }
}
