/*
 * Builds the list of protected VMs in a recovery plan, together with each VM's recovery status.
 * The plan's peer, state, protection group type and vmRecoveryStatus properties are read while
 * site connectivity is fetched, and the two results are then combined. The plan state and
 * connectivity decide whether the statuses come from this plan or from its peer plan on the other
 * site. Those statuses are keyed by VM and handed, with the plan's VM settings mappings, to the
 * helper for VM groups or to the helper for other group types. The final collection is wrapped in
 * a DrDataList.
 */
package com.vmware.srm.client.plans.vms;

import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.inventory.data.ProtectedVmData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.vms.util.SppgVmsUtil;
import com.vmware.srm.client.plans.vms.util.VmpgVmsUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Implementation of {@link RelatedObjectsProvider}.
 * Provides VMs related to a Recovery Plan.
 *
 */
public class PlanRelatedVMsProvider implements
      RelatedObjectsProvider<ManagedObjectReference, ProtectedVmData> {

   /**
    * The request context is kept so that its view can be reached on each call; nothing else holds
    * per-call state.
    */
   private SrmRequestContext _context;

   public PlanRelatedVMsProvider(SrmRequestContext context) {
      _context = context;
   }

   @Override
   public Promise<DrDataList<ProtectedVmData>> getRelatedObjects(ManagedObjectReference planMoRef) {
      // The view must be an SrmServersView, because every property and repository call below takes
      // one.
      SrmServersView view = (SrmServersView) _context.view();
      return getVMsPropertiesFromPlan(view, planMoRef)
            .thenApply(listData -> {
               DrDataList<ProtectedVmData> resultDataList = new DrDataList<>();
               resultDataList.addAll(listData);
               return resultDataList;
            });
   }

   private Promise<? extends Collection<ProtectedVmData>> getVMsPropertiesFromPlan(
         SrmServersView view,
         ManagedObjectReference planMoRef) {
      // One property read fetches all four plan properties that constructResultData later picks
      // out by name.
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(
            view,
            planMoRef,
            new String[] {
                  RECOVERY_PLAN.PEER_.PLAN,
                  RECOVERY_PLAN.INFO_.STATE_INFO_.STATE,
                  RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE,
                  "vmRecoveryStatus"
            }
      );
      // Connectivity is requested without waiting for the property read, so both remote calls can
      // run at the same time.
      Promise<SrmConnectedData> connectedDataPromise = ConnectivityUtil.getSrmConnectedData(planMoRef, view);

      // Both promises must resolve before constructResultData runs, and that method's promise
      // becomes the result.
      return pcResultPromise.thenCombineCompose(
            connectedDataPromise,
            (pcResult, srmConnectedDataResult) -> constructResultData(
                  pcResult,
                  srmConnectedDataResult,
                  view, planMoRef));
   }

   /**
    * Chooses where the VM recovery statuses come from and whether the recovery server counts as
    * connected. If the local plan's state means recovery is running on this site, the local
    * statuses are used and the flag is true. If the user is authenticated, the remote site is
    * connected and a peer plan exists, the peer's statuses are fetched instead. In every other
    * case the local statuses are used and the flag is false.
    */
   private Promise<List<ProtectedVmData>> constructResultData(
         PcResult pcResult,
         SrmConnectedData connectedData,
         SrmServersView view,
         ManagedObjectReference planMoRef) {
      RecoveryPlan.ProtectionGroupType groupType =
            pcResult.getProperty(planMoRef, RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE);
      RecoveryPlan.RecoveryState state = pcResult.getProperty(planMoRef, RECOVERY_PLAN.INFO_.STATE_INFO_.STATE);
      RecoveryPlan.VmRecoveryStatus[] vmRecoveryStatuses =
            pcResult.getProperty(planMoRef, "vmRecoveryStatus");
      ManagedObjectReference peerPlanRef = pcResult.getProperty(planMoRef, RECOVERY_PLAN.PEER_.PLAN);

      //For "Recovery" only status that is happening on recovery Site vmRecoveryStatus is enough
      if (PlanUtil.isRecoverySiteLocal(state)) {
         return getResultProtectedVm(
               groupType,
               planMoRef,
               getVmKeyToRecoveryStatusMap(vmRecoveryStatuses),
               view,
               true);
      }

      //Check if Both sites of SRM are available and if Peer Plan available.
      if (connectedData.isAuthenticated()
            && connectedData.isRemoteSiteConnected()
            && peerPlanRef != null) {

         Promise<RecoveryPlan.VmRecoveryStatus[]> vmRecoveryStatusesPromise =
               PCUtil.retrieveProperty(view,
                     peerPlanRef,
                     "vmRecoveryStatus");

         // materialize turns a failed read of the peer property into a result that can be
         // inspected, so a failure falls back to the local statuses instead of failing the whole
         // request.
         return vmRecoveryStatusesPromise.materialize().thenCompose(promiseResult -> {
            Map<String, RecoveryPlan.VmRecoveryStatus> vmKeyToRecoveryStatusMap = null;
            boolean recoveryServerConnected = false;

            if (promiseResult.isSuccessful()) {
               vmKeyToRecoveryStatusMap = getVmKeyToRecoveryStatusMap(promiseResult.getResult());
               // The flag is true only when the peer plan's statuses were actually read.
               recoveryServerConnected = true;
            } else {
               vmKeyToRecoveryStatusMap = getVmKeyToRecoveryStatusMap(vmRecoveryStatuses);
               recoveryServerConnected = false;
            }
            return getResultProtectedVm(
                  groupType,
                  planMoRef,
                  vmKeyToRecoveryStatusMap,
                  view,
                  recoveryServerConnected);
         });

      } else {
         //In every other case the local vmRecoveryStatus is enough
         return getResultProtectedVm(
               groupType,
               planMoRef,
               getVmKeyToRecoveryStatusMap(vmRecoveryStatuses),
               view,
               false);
      }
   }

   /**
    * The settings mappings are fetched first, and then the protection group type selects the
    * helper. The check calls equals on the vmGroup constant, so a null or any other group type
    * goes to the SPPG helper.
    */
   private Promise<List<ProtectedVmData>> getResultProtectedVm(
         RecoveryPlan.ProtectionGroupType groupType,
         ManagedObjectReference planMoRef,
         Map<String, RecoveryPlan.VmRecoveryStatus> vmKeyToRecoveryStatusMap,
         SrmServersView view,
         boolean recoveryServerConnected) {

      Promise<RecoverySettingsRepository.VmSettingsMapping[]> vmSettingMappingsPromise =
            retrievePlanVmSetttingMappings(planMoRef, view);

      return vmSettingMappingsPromise.thenCompose(vmSettingMappings -> {
         Promise<List<ProtectedVmData>> resultList;
         if (RecoveryPlan.ProtectionGroupType.vmGroup.equals(groupType)) {
            resultList = VmpgVmsUtil.getVmpgProtectedVmProperties(
                  planMoRef,
                  view,
                  vmSettingMappings,
                  vmKeyToRecoveryStatusMap,
                  recoveryServerConnected);
         } else {
            resultList = SppgVmsUtil.getSppgProtectedVmProperties(
                  planMoRef,
                  view,
                  vmSettingMappings,
                  vmKeyToRecoveryStatusMap,
                  recoveryServerConnected);
         }
         return resultList;
      });
   }

   /**
    * The recovery settings repository is looked up on the server that owns the plan, using the
    * GUID carried by the plan reference.
    */
   private Promise<RecoverySettingsRepository.VmSettingsMapping[]> retrievePlanVmSetttingMappings(
         ManagedObjectReference planMoRef,
         SrmServersView view) {

      Promise<RecoverySettingsRepository> repositoryPromise =
            PlanUtil.getRecoverySettingsRepository(view, planMoRef.getServerGuid());

      return repositoryPromise.thenCompose(recoveryRepository -> {
         // The FuturePromise acts as the callback for the repository call and resolves when the
         // mappings arrive.
         FuturePromise<RecoverySettingsRepository.VmSettingsMapping[]> vmSettingsPromise =
               new FuturePromise<RecoverySettingsRepository.VmSettingsMapping[]>();
         recoveryRepository.retrievePlanRecoverySettings(planMoRef, null, vmSettingsPromise);
         return vmSettingsPromise;
      });
   }

   /**
    * Indexes statuses by VM key. A null or empty array gives an empty map, so callers never get
    * null. Two statuses with the same key make Collectors.toMap throw an IllegalStateException.
    */
   private Map<String, RecoveryPlan.VmRecoveryStatus> getVmKeyToRecoveryStatusMap(
         RecoveryPlan.VmRecoveryStatus [] vmRecoveryStatuses) {
      if (ArrayUtils.isEmpty(vmRecoveryStatuses)) {
         return Collections.emptyMap();
      }
      return Arrays.stream(vmRecoveryStatuses).collect(Collectors.toMap(
            status -> status.getKey(),
            Function.identity()));
   }
}
