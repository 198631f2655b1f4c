/*
 * Unprotects a chosen set of VMs in a protection group and returns one task reference for the
 * client to track. The handler fills a shared ProtectionGroupOperationalData holder in stages.
 * prepareData reads the group's state and picks either the local group stub or, through
 * prepareDataFromRecovery and getPeerVms, the peer group and peer VMs on the paired server.
 * loginIfNeeded may then log in remotely, unprotectVms runs on the chosen stub, and applyToResult
 * folds the returned tasks into one reference.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.vms.actions.data.ProtectedVmRemoveProtectionActionData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.TasksFacade;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Unprotect VMs that are part of a specific protection group.
 */
@DrInputType(ProtectedVmRemoveProtectionActionData.class)
public class ProtectedVmRemoveProtectionDataHandler implements SrmRequestHandler {
   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      ProtectedVmRemoveProtectionActionData inputData = (ProtectedVmRemoveProtectionActionData) input;

      // Duplicate VM references collapse here, because the holder stores them in a HashSet.
      ProtectionGroupOperationalData data = new ProtectionGroupOperationalData(
            inputData.getGroupMoRef(), inputData.getVmMoRefs());

      // Every stage receives the same holder object, so the fields prepareData sets (state, group,
      // and possibly replaced moRefs) are what loginIfNeeded and the unprotect call read.
      return prepareData(data, context)
            .thenCompose(operationalData -> loginIfNeeded(operationalData, (SrmServer) context.extServer()))
            .thenCompose(operationalData -> {
               // unprotectVms reports through the FuturePromise passed as its callback, so
               // returning it makes the chain wait for the server's per-VM tasks.
               FuturePromise<VmProtectionGroup.ProtectedVmTask[]> unprotectVmsFP = new FuturePromise<>();
               // When prepareData took the recovery path, both the stub and the VM array refer to
               // the peer site's objects, not the ones in the request.
               operationalData.group.unprotectVms(operationalData.getVmMoRefsArray(), unprotectVmsFP);
               return unprotectVmsFP;
            })
            .thenApply(tasks -> applyToResult(Arrays.stream(tasks)
                  .map(VmProtectionGroup.ProtectedVmTask::getTask)
                  .toArray(ManagedObjectReference[]::new), (SrmServersView) context.view()));
   }

   /**
    * Reads the group's state property. If ProtectionGroupUtil accepts it as a protected-site
    * state, the work stays on the server from context.extServer(); otherwise it moves to the
    * paired server.
    */
   private Promise<ProtectionGroupOperationalData> prepareData(ProtectionGroupOperationalData data, SrmRequestContext context) {
      return PCUtil.<ProtectionGroup.State>retrieveProperty(context.view(), data.groupMoRef, "state")
            .thenCompose(state -> {
               if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
                  data.state = state;
                  // In this branch the stub targets the original group moRef, and vmMoRefs stays
                  // as the request gave it.
                  data.group = (VmProtectionGroup) ((SrmServer) context.extServer()).service()
                        .createStub(data.groupMoRef);
                  return Promises.resolve(data);
               } else {
                  return prepareDataFromRecovery(data, context);
               }
            });
   }

   private Promise<ProtectionGroupOperationalData> prepareDataFromRecovery(ProtectionGroupOperationalData data, SrmRequestContext context) {
      // Four things are requested at once: the peer state, the peer group reference, the peer VM
      // references and the pair server. They are combined only after all three promises complete.
      final Promise<PcResult> peerDataPromise =
            PCUtil.retrieveProperties(context.view(),
                  data.groupMoRef,
                  new String[] {
                        VM_PROTECTION_GROUP.PEER_.STATE,
                        VM_PROTECTION_GROUP.PEER_.GROUP
                  });
      final Promise<Set<MoRefData>> peerVmsPromise = getPeerVms(data.vmMoRefs, (SrmServersView) context.view());
      final Promise<SrmServer> pairSrmServerPromise = ((SrmPairSetup) context.pairSetup()).getPairServer();

      return Promises.all(peerDataPromise, peerVmsPromise, pairSrmServerPromise)
            .thenApply(resultAccessor -> {
               PcResult pcResult = resultAccessor.getResult(peerDataPromise);

               // The peer state is read with the original group moRef, so this line must run
               // before the next assignment, which replaces groupMoRef with the peer group's
               // reference.
               data.state = pcResult.getProperty(data.groupMoRef, VM_PROTECTION_GROUP.PEER_.STATE);
               data.groupMoRef = new MoRefData(pcResult
                     .getProperty(data.groupMoRef, VM_PROTECTION_GROUP.PEER_.GROUP));
               // The requested VMs are replaced with their peer counterparts, so unprotectVms on
               // the peer group receives references from the peer side.
               data.vmMoRefs = resultAccessor.getResult(peerVmsPromise);

               data.group = (VmProtectionGroup) resultAccessor.getResult(pairSrmServerPromise).service()
                     .createStub(data.groupMoRef);
               return data;
            });
   }

   /**
    * Reads each VM's peer protected-VM property and turns each result into MoRefData. The result
    * is a set, so two VMs that point at the same peer give one entry, and its contents follow the
    * moRefs present in the PcResult.
    */
   private Promise<Set<MoRefData>> getPeerVms(Set<MoRefData> vmMoRefs, SrmServersView view) {
      Set<ManagedObjectReference> vmRefs = new HashSet<>(vmMoRefs);
      Promise<PcResult> vmProperties = PCUtil.retrieveProperties(view, vmRefs,
            new String[] {
                  PROTECTED_VM.PEER_.PROTECTED_VM
            });

      return vmProperties.thenApply(
            pcResult -> pcResult.getMoRefs().stream()
                  .map(moRef -> new MoRefData(pcResult.getProperty(moRef,
                        PROTECTED_VM.PEER_.PROTECTED_VM)))
                  .collect(Collectors.toSet()));
   }

   /**
    * Only the reprotectedSource and reversedReplication states trigger remoteLogin on the server's
    * pair. Any other state, including null, passes the holder through unchanged. On the recovery
    * path, data.state holds the peer's state.
    */
   private Promise<ProtectionGroupOperationalData> loginIfNeeded(ProtectionGroupOperationalData data, SrmServer server) {
      if (ProtectionGroup.State.reprotectedSource == data.state
            || ProtectionGroup.State.reversedReplication == data.state) {
         return server.getPair().thenApply(PairSetup::remoteLogin).thenApply(aVoid -> data);
      }
      return Promises.resolve(data);
   }

   /**
    * When there are two or more tasks, TasksFacade wraps them into one multi-task so the caller
    * tracks a single reference. The array must hold at least one entry, because tasks[0] is read
    * whenever the length is not above one.
    */
   private OperationResult applyToResult(ManagedObjectReference[] tasks, SrmServersView view) {
      OperationResult result = new OperationResult();
      if (tasks.length > 1) {
         // multiple tasks - create a multi task
         ManagedObjectReference mtRef = TasksFacade.createSrmOrVcMultiTask(view, tasks);
         result.setTask(new MoRefData(mtRef));
      } else {
         // no multiple tasks - return the one task
         result.setTask(new MoRefData(tasks[0]));
      }

      return result;
   }
}
