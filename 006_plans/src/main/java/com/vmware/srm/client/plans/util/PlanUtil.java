package com.vmware.srm.client.plans.util;

import com.vmware.dr.client.shared.data.mappings.TestNetworkDrData;
import com.vmware.dr.client.shared.data.plans.CreatePlanData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tuple.Tuple2;
import com.vmware.srm.client.plans.data.PlanStatus;
import com.vmware.srm.client.plans.data.RecoveryPlanVmRecoveryStatus;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.providers.RecoverySitePlanStateInfoProvider;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.KeyedVm;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.Position;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.RecoveryMode;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.RecoveryState;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.RecoveryStatus;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.StateInfo;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.VmRecoveryStatus;
import com.vmware.vim.binding.dr.recovery.RecoveryPlanSpec;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport.Item.ItemType;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.binding.dr.recovery.VmRecoverySettings;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for retrieving and calculating plan state.
 */
public class PlanUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(PlanUtil.class);

   /**
    * Filled once in the static block and only read afterwards through contains.
    */
   private static List<RecoveryState> _modifyVmsEnabledStates = new ArrayList<RecoveryState>();
   /**
    * Each value is a single shared instance, returned as is to every caller of
    * getPlanStateProperties.
    */
   private static Map<RecoveryState, RecoveryStateProperties> _trivialStates = new EnumMap<RecoveryState, RecoveryStateProperties>(
         RecoveryState.class);
   private static Map<ItemType, Position> _itemTypeToPositionMap;

   /**
    * Rows are indexed by RecoveryStatus ordinal and columns by RecoveryMode ordinal, so the array
    * follows the enum sizes. Cells not listed in initVmRecoveryStatusMap stay null. This field
    * must stay declared above the static block: static initializers run in textual order, and
    * initVmRecoveryStatusMap writes into this array.
    */
   private static RecoveryPlanVmRecoveryStatus[][] _vmRecoveryStatusMapObj = new RecoveryPlanVmRecoveryStatus[RecoveryStatus
         .values().length][RecoveryMode.values().length];

   static {
      // Every field these calls fill is initialized at its declaration above this block, which
      // runs afterwards. Moving a declaration below the block would leave that field null here.
      // The four calls do not depend on each other.
      initTrivialStates();
      initModifyVmsEnabledStates();
      initItemTypePositionMap();
      initVmRecoveryStatusMap();
   }

   /**
    * Retrieves if modify VMs operation can be enabled based on the current
    * recovery plan state.
    *
    * @param planStateInfo
    *           the recovery plan state.
    * @return True if modify operation is enabled. False otherwise.
    */
   public static boolean isModifyVMsEnabledOnRecoveryPlan(StateInfo planStateInfo) {
      // A null planStateInfo throws NullPointerException. Any state not added in
      // initModifyVmsEnabledStates returns false, including every in-progress and initiated state.
      return _modifyVmsEnabledStates.contains(planStateInfo.state);
   }

   /**
    * Returns the expected position for the different plan step categories.
    *
    * @param itemType the plan step item type.
    * @return the correspondent position for the specified plan step type.
    */
   public static Position getRecoveryStepItemPosition(ItemType itemType) {
      // Returns null for an item type with no entry in the map.
      return _itemTypeToPositionMap.get(itemType);
   }

   /**
    * Returns if the recovery plan state belongs to the recovery site.
    *
    * @param state the recovery plan to check.
    * @return True if the state belongs to the recovery site False if the state
    *         belongs to the protection site.
    * @throws IllegalArgumentException
    *            in case an unknown state is being checked.
    */
   public static boolean isRecoverySiteLocal(RecoveryState state) throws IllegalArgumentException {
      if (state == null) {
         throw new IllegalArgumentException("No recovery plan state provided");
      }
      boolean result = false;
      // Only readySending, peerFailedOver and peerReprotectIncomplete belong to the protection
      // site. A state with no case here, such as rollbackInProgress, throws rather than defaulting
      // to either site.
      switch (state) {
         case readySending:
         case peerFailedOver:
         case peerReprotectIncomplete:
            result = false;
            break;
         case readyReceiving:
         case noProtectionGroups:
         case readyMixed:
         case deleting:
         case testInProgress:
         case groupsInUse:
         case testComplete:
         case testInterrupted:
         case cleanupInProgress:
         case cleanupIncomplete:
         case cleanupInterrupted:
         case failoverInProgress:
         case failedOver:
         case partialFailover:
         case failedOverSplit:
         case failoverIncomplete:
         case failoverInterrupted:
         case reprotectInProgress:
         case reprotectIncomplete:
         case partialReprotect:
         case reprotectInterrupted:
         case unknownState:
         case syncConflict:
         case testInitiated:
         case failoverInitiated:
         case rollbackInitiated:
         case reprotectInitiated:
            result = true;
            break;
         default:
            throw new IllegalArgumentException("Unknown recovery plan state: " + state.toString());
      }
      return result;
   }

   /**
    * Converts the {@link com.vmware.vim.binding.dr.recovery.RecoveryPlan.RecoveryState}
    * to {@link RecoveryViewport.Mode}.
    *
    * @param state
    *           the recovery plan state.
    * @return the recovery steps mode, or null if the state has none.
    * @throws IllegalArgumentException
    *           in case an unknown state is being checked.
    *
    */
   public static RecoveryViewport.Mode getRecoveryStepsMode(RecoveryState state)
         throws IllegalArgumentException {

      RecoveryViewport.Mode result = null;
      // Unlike isRecoverySiteLocal, there is no null check, so a null state throws
      // NullPointerException from the switch. Both ready states map to test mode. States with no
      // steps mode fall through and return null.
      switch (state) {
         case readySending:
         case readyReceiving:
         case testInProgress:
         case testComplete:
         case testInterrupted:
         case testInitiated:
            result = RecoveryViewport.Mode.test;
            break;
         case peerFailedOver:
         case failoverInProgress:
         case failedOver:
         case partialFailover:
         case failedOverSplit:
         case failoverIncomplete:
         case failoverInterrupted:
         case failoverInitiated:
            result = RecoveryViewport.Mode.failover;
            break;
         case peerReprotectIncomplete:
         case reprotectInProgress:
         case reprotectIncomplete:
         case partialReprotect:
         case reprotectInterrupted:
         case reprotectInitiated:
            result = RecoveryViewport.Mode.reprotect;
            break;
         case noProtectionGroups:
         case readyMixed:
         case deleting:
         case groupsInUse:
         case unknownState:
         case syncConflict:
            break;
         case cleanupInProgress:
         case cleanupIncomplete:
         case cleanupInterrupted:
            result = RecoveryViewport.Mode.cleanup;
            break;
         default:
            throw new IllegalArgumentException("Unknown recovery plan state: " + state.toString());
      }
      return result;
   }

   /**
    * Checks if the recovery plan is running.
    *
    * @param info {@link StateInfo}
    * @return True if the recovery plan is running, false otherwise.
    */
   public static boolean isRecoveryPlanRunning(StateInfo info) {
      // Either flag counts as running whatever the state is. rollbackInProgress is included here,
      // although isRecoverySiteLocal, getRecoveryStepsMode and isChangingModeEnabled have no case
      // for it.
      return info.state == RecoveryState.cleanupInProgress
            || info.state == RecoveryState.failoverInProgress
            || info.state == RecoveryState.reprotectInProgress
            || info.state == RecoveryState.testInProgress
            || info.state == RecoveryState.rollbackInProgress
            || info.cancelingOperation
            || info.waitingForUserInput;
   }

   /**
    * Retrieves the state of the recovery site instance of a plan based on the
    * primary site.<br>
    *
    * @param planRef
    *           the plan managed object reference regardless the site it is
    *           retrieved from.
    * @param serversView
    *           the servers view
    * @param useOnlyRecoverySiteState
    *           if method should return state ONLY from recovery site.
    */
   public static Promise<StateInfo> getRecoverySitePlanState(ManagedObjectReference planRef,
         SrmServersView serversView, boolean useOnlyRecoverySiteState) {

      Promise<RecoverySitePlanStateInfo> planStateInfoPromise = PlanUtil
            .getRecoverySitePlanStateInfo(planRef, serversView, useOnlyRecoverySiteState);

      // Only the state part of the recovery-site info is kept.
      return planStateInfoPromise.thenApply((planStateInfo) -> planStateInfo.stateInfo);
   }

   /**
    * Retrieves the recovery site plan instance of a plan based on the recovery
    * site.<br>
    * If the provided managed object reference already belongs to the recovery
    * site, it is the instance of the plan at recovery site. <br>
    * If the provided managed object reference is an instance belonging to the
    * protection site, the instance of the plan at recovery site is taken
    * from the recovery site plan state info.
    *
    * @param planRef
    *           the plan managed object reference regardless the site it is
    *           retrieved from.
    * @param serversView
    *           the servers view
    *
    */
   public static Promise<ManagedObjectReference> getRecoverySitePlanRef(
         ManagedObjectReference planRef, ServersView serversView) {

      return getRecoverySitePlanStateInfo(planRef, serversView, false)
            .thenApply((stateInfo) -> {
               // A plan already local to the recovery site is its own recovery-site instance.
               // Otherwise the recovery-site reference comes from the state info, which is read
               // with useOnlyRecoverySiteState set to false.
               if (stateInfo.isRecoverySiteLocal) {
                  return planRef;
               } else {
                  return stateInfo.plan;
               }
            });
   }

   /**
    * Retrieves {@link RecoverySitePlanStateInfo} from the recovery site which
    * contains the reference of the plan on the recovery site and the state.
    *
    * @param planRef
    *           the plan managed object reference regardless the site it is
    *           retrieved from.
    * @param serversView
    *           the servers view
    * @param useOnlyRecoverySiteState
    *           if method should return state ONLY from recovery site.
    */
   public static Promise<RecoverySitePlanStateInfo> getRecoverySitePlanStateInfo(
         ManagedObjectReference planRef,
         ServersView serversView,
         boolean useOnlyRecoverySiteState) {

      // The single reference is wrapped in a one-element set, and its entry is unwrapped from the
      // resulting map.
      return getRecoverySitePlanStateInfo(Collections.singleton(planRef), serversView, useOnlyRecoverySiteState)
            .thenApply((recoverySitePlanStateInfos) -> recoverySitePlanStateInfos.get(planRef));
   }

   /**
    * Retrieves {@link RecoverySitePlanStateInfo} from the recovery site which
    * contains the reference of the plan on the recovery site and the state.
    *
    * @param planRefs
    *           the plan managed object reference regardless the site it is
    *           retrieved from.
    * @param serversView
    *           the servers site view to query
    * @param useOnlyRecoverySiteState
    *           if method should return state ONLY from recovery site.
    */
   public static Promise<Map<ManagedObjectReference, RecoverySitePlanStateInfo>> getRecoverySitePlanStateInfo(Set<ManagedObjectReference> planRefs,
         ServersView serversView,
         boolean useOnlyRecoverySiteState) {
      Promise<PcResult> planProps = PCUtil.retrieveProperties(serversView, planRefs,
            RecoverySitePlanStateInfoProvider.getProperties());

      // Properties for all plans are fetched with a single retrieveProperties call. Each plan's
      // info is then built from that shared result and collected into a map keyed by the input
      // reference. The references come from a Set, so each key is put once.
      return planProps.thenCompose((pcResult) -> Streams.from(planRefs)
            .flatMap((moRef) -> RecoverySitePlanStateInfoProvider
                  .createResult(moRef, pcResult, useOnlyRecoverySiteState, serversView)
                  .thenApply((stateInfo) -> new Tuple2<>(moRef, stateInfo)))
            .reduce(new HashMap<>(), (map, tuple) -> {
               // The map is created inside the thenCompose lambda, so each completion collects
               // into a fresh map and calls share no state.
               map.put(tuple.getFirst(), tuple.getSecond());
               return map;
            }));
   }

   /**
    * Get the I18n message based on the specific plan status.
    *
    * @param status
    *           {@link PlanStatus}
    * @return the I18n message based on the specific plan status.
    */
   public static String getLocalizedStatusLabel(PlanStatus status) {

      // A null status gets the generic statusUnknown label, which is a different key from
      // statusUnknownState used for PlanStatus.UnknownState. A non-null status without a case
      // throws.
      String result = PlanL10N.localize("statusUnknown");

      if (status == null) {
         return result;
      }

      switch (status) {
         case ReadyState:
            result = PlanL10N.localize("statusReadyState");
            break;
         case NoProtectionGroups:
            result = PlanL10N.localize("statusNoProtectionGroups");
            break;
         case DirectionError:
            result = PlanL10N.localize("statusDirectionError");
            break;
         case Deleting:
            result = PlanL10N.localize("statusDeleting");
            break;
         case WaitingForUserInput:
            result = PlanL10N.localize("statusWaitingForUserInput");
            break;
         case CancelInProgress:
            result = PlanL10N.localize("statusCancelInProgress");
            break;
         case TestInProgress:
            result = PlanL10N.localize("statusTestInProgress");
            break;
         case ProtectionGroupsInUse:
            result = PlanL10N.localize("statusProtectionGroupsInUse");
            break;
         case TestComplete:
            result = PlanL10N.localize("statusTestComplete");
            break;
         case TestInterrupted:
            result = PlanL10N.localize("statusTestInterrupted");
            break;
         case CleanupInProgress:
            result = PlanL10N.localize("statusCleanupInProgress");
            break;
         case CleanupIncomplete:
            result = PlanL10N.localize("statusCleanupIncomplete");
            break;
         case CleanupInterrupted:
            result = PlanL10N.localize("statusCleanupInterrupted");
            break;
         case RecoveryInProgress:
            result = PlanL10N.localize("statusRecoveryInProgress");
            break;
         case RecoveryComplete:
            result = PlanL10N.localize("statusRecoveryComplete");
            break;
         case RecoveryStarted:
            result = PlanL10N.localize("statusRecoveryStarted");
            break;
         case PartialRecovery:
            result = PlanL10N.localize("statusPartialRecovery");
            break;
         case RecoverySplitBrain:
            result = PlanL10N.localize("statusRecoverySplitBrain");
            break;
         case DisasterRecoveryComplete:
            result = PlanL10N.localize("statusDisasterRecoveryComplete");
            break;
         case IncompleteRecovery:
            result = PlanL10N.localize("statusIncompleteRecovery");
            break;
         case RecoveryInterrupted:
            result = PlanL10N.localize("statusRecoveryInterrupted");
            break;
         case ReprotectInProgress:
            result = PlanL10N.localize("statusReprotectInProgress");
            break;
         case IncompleteReprotect:
            result = PlanL10N.localize("statusIncompleteReprotect");
            break;
         case PartialReprotect:
            result = PlanL10N.localize("statusPartialReprotect");
            break;
         case ReprotectInterrupted:
            result = PlanL10N.localize("statusReprotectInterrupted");
            break;
         case UnknownState:
            result = PlanL10N.localize("statusUnknownState");
            break;
         case SyncConflict:
            result = PlanL10N.localize("statusSyncConflict");
            break;
         default:
            throw new IllegalArgumentException("Unknown recovery plan status: " + status.toString());
      }

      return result;
   }

   /**
    * Retrieves the {@link RecoveryStateProperties} of the state information provided.
    *
    * @param stateInfo
    *           the plan state information.
    * @param serversConnected
    *           if both SRM servers are connected.
    * @return {@link RecoveryStateProperties} associated to the state
    *         information
    * @throws IllegalArgumentException if an illegal state is specified.
    */
   public static RecoveryStateProperties getPlanStateProperties(StateInfo stateInfo,
         boolean serversConnected) {

      RecoveryStateProperties result = null;

      // The trivial map is checked first, so a state that needs the branches below must not be
      // added to it. That is why testInProgress, failoverInProgress and failedOverSplit are left
      // out of it. Any other state missing from the map, such as rollbackInProgress or
      // rollbackInitiated, reaches the final throw. A null stateInfo throws NullPointerException.
      if (_trivialStates.containsKey(stateInfo.state)) {
         result = _trivialStates.get(stateInfo.state);
      } else if (
            stateInfo.state == RecoveryState.testInProgress
            || stateInfo.state == RecoveryState.failoverInProgress
            ) {
         result = getInProgressProperties(stateInfo);
      } else if (stateInfo.state == RecoveryState.failedOverSplit) {
         // The same failedOverSplit state reads as RecoverySplitBrain while both servers are
         // connected, and as DisasterRecoveryComplete otherwise.
         if (serversConnected) {
            result = new RecoveryStateProperties(
                  PlanStatus.RecoverySplitBrain, stateInfo.state);
         } else {
            result = new RecoveryStateProperties(
               PlanStatus.DisasterRecoveryComplete, stateInfo.state);
         }
      } else {
         throw new IllegalArgumentException("Unknown recovery plan state: " + stateInfo.state);
      }
      return result;
   }

   /**
    * Retrieve {@link RecoveryManager} of the specified {@link SrmServer}.
    *
    * @param view
    *           {@link SrmServersView}
    * @param serverGuid
    *           the server GUID of the specified {@link SrmServer}.
    * @return Promise for {@link RecoveryManager} of the specified SRM server.
    */
   public static Promise<RecoveryManager> getRecoveryManager(SrmServersView view,
         String serverGuid) {
      Promise<SrmServer> srmPromise = view.getSrmBy(serverGuid);
      return srmPromise.thenCompose((srm) -> {
         // The cast requires the server's service to be an SrmService; any other type throws
         // ClassCastException inside the composition.
         SrmService srmService = (SrmService) srm.service();
         Promise<ServiceInstanceContent> contentPromise = srmService.getContent();
         return contentPromise.thenApply((content) -> {
            // The stub is created on the same service whose content supplied the reference, so it
            // targets the server picked by serverGuid.
            RecoveryManager recoveryManager = srmService.createStub(content.getRecoveryManager());
            return recoveryManager;
         });
      });
   }

   /**
    * Retrieve {@link RecoverySettingsRepository} of the specified {@link SrmServer}.
    *
    * @param view
    *           {@link SrmServersView}
    * @param serverGuid
    *           the server GUID of the specific {@link SrmServer}.
    * @return Promise of {@link RecoverySettingsRepository} of specific SRM server.
    */
   public static Promise<RecoverySettingsRepository> getRecoverySettingsRepository(
      SrmServersView view, String serverGuid) {

      return view.getSrmBy(serverGuid)
            .thenCompose((srm) -> {
               SrmService srmService = (SrmService) srm.service();
               return srmService.getContent()
                     .thenApply(ServiceInstanceContent::getRecoverySettingsRepository)
                     .thenApply(srmService::createStub);
            });
   }

   /**
    * Retrieve {@link RecoveryHistoryManager} of the specified {@link ManagedObjectReference}.
    *
    * @param view
    *           {@link SrmServersView}
    * @param objectRef
    *           the specified {@link ManagedObjectReference} object.
    * @return Promise for {@link RecoveryHistoryManager} of the specified {@link ManagedObjectReference} object.
    */
   public static Promise<RecoveryHistoryManager> getHistoryManager(SrmServersView view,
         ManagedObjectReference objectRef) {
      Promise<SrmServer> srmPromise = view.getSrmBy(objectRef.getServerGuid());
      // The content promise is derived from srmPromise. thenCombine waits for both, so the same
      // SrmServer service builds the stub. The server is picked by the GUID carried in objectRef.
      Promise<ServiceInstanceContent> siContentPromise = srmPromise.thenCompose(
            (srm) -> ((SrmService) srm.service()).getContent());
      return srmPromise.thenCombine(siContentPromise, (srm, siContent) -> {
         ManagedObjectReference managerRef = siContent.getRecoveryHistoryManager();
         return ((SrmService) srm.service()).<RecoveryHistoryManager>createStub(managerRef);
      });
   }

   /**
    * Retrieves the recovery settings of specific VM.
    *
    * @param vmIdentity
    *           the VM identity.
    * @param recoverySettingsRepository
    *           {@link RecoverySettingsRepository} for specific site.
    * @return Promise for {@link VmRecoverySettings} of specific VM.
    */
   public static Promise<VmRecoverySettings> retrieveVmSettings(String vmIdentity,
         RecoverySettingsRepository recoverySettingsRepository) {

      FuturePromise<VmSettingsMapping[]> mappingsPromise = new FuturePromise<>();

      // Only one identity is queried. mappingsPromise is passed as the result callback, and the
      // mapping below runs once it receives the result.
      recoverySettingsRepository.retrieveRecoverySettingsByIdentity(new String[] {
            vmIdentity }, mappingsPromise);

      return mappingsPromise.thenApply((mappings) -> {
         // ArrayUtils.isEmpty treats null and zero length alike. Only the first mapping is used;
         // any further mappings for the identity are ignored.
         if (!ArrayUtils.isEmpty(mappings)) {
            return mappings[0].settings;
         }
         // The VM identity goes only to the log; the exception is built from a fixed key.
         LOGGER.warn("No recovery settings found for VM [{}].", vmIdentity);
         throw ExceptionUtil.getRuntimeException("noVMRecoverySettingsFound");
      });
   }

   /**
    * Converts {@link VmRecoveryStatus} to {@link RecoveryPlanVmRecoveryStatus}.
    *
    * @param vmRecoveryStatus
    *           the VM recovery status.
    * @return {@link RecoveryPlanVmRecoveryStatus} corresponding with the VM
    *         recovery status.
    *
    */
   public static RecoveryPlanVmRecoveryStatus translateVmRecoveryStatus(
         VmRecoveryStatus vmRecoveryStatus) {
      if (vmRecoveryStatus == null) {
         return RecoveryPlanVmRecoveryStatus.Unknown;
      }
      // The lookup is [status ordinal][mode ordinal]. For example, status error with mode failover
      // yields RecoveryError, and any status with mode none yields ReadyToRecover. A pair absent
      // from the table returns null rather than Unknown. A null status or mode throws
      // NullPointerException.
      return _vmRecoveryStatusMapObj[vmRecoveryStatus.status.ordinal()][vmRecoveryStatus.mode
            .ordinal()];
   }

   /**
    * Retrieves from the server input the list of VMs that can be suspended
    * according to the plan settings.
    *
    * @param view
    *           {@link SrmServersView}
    * @param planMoRef
    *           the recovery plan reference used to extract the settings.
    * @return Promise for array of VMs that can be suspended.
    */
   public static Promise<KeyedVm[]> getRecoveryPlanVmsToSuspend(SrmServersView view,
         ManagedObjectReference planMoRef) {
      return PCUtil.retrieveProperties(view, planMoRef, new String[] {
            RECOVERY_PLAN.INFO_.STATE_INFO_.STATE,
            RECOVERY_PLAN.LOCAL_SETTINGS_.SUSPEND_VMS,
            RECOVERY_PLAN.REMOTE_SETTINGS_.SUSPEND_VMS })
            .thenApply((pcResult) -> {
               RecoveryState state = (RecoveryState) pcResult.getProperty(planMoRef,
                     RECOVERY_PLAN.INFO_.STATE_INFO_.STATE);

               // Both suspend lists are fetched in one round trip, and the one for the site where
               // the plan is local is picked. isRecoverySiteLocal throws IllegalArgumentException
               // inside this mapping function if the state property is missing or has no case
               // there.
               KeyedVm[] keyedVms = (KeyedVm[]) pcResult.getProperty(planMoRef,
                     isRecoverySiteLocal(state) ?
                           RECOVERY_PLAN.LOCAL_SETTINGS_.SUSPEND_VMS :
                           RECOVERY_PLAN.REMOTE_SETTINGS_.SUSPEND_VMS);

               // Callers always get an array, empty when the chosen property is unset.
               return keyedVms != null ? keyedVms : new KeyedVm[0];
            });
   }

   /**
    * Retrieves the in progress state properties of the provided plan state.
    *
    * @param stateInfo
    *           the plan state info.
    * @return {@link RecoveryStateProperties} of the in-progress state.
    * @throws IllegalArgumentException if the provided state info doesn't belong
    *         to an in-progress state.
    */
   private static RecoveryStateProperties getInProgressProperties(StateInfo stateInfo) {
      PlanStatus status;
      // The flags outrank the state. waitingForUserInput wins over cancelingOperation, and either
      // flag wins over the test or failover state. With both flags set, the result is
      // WaitingForUserInput.
      if (stateInfo.waitingForUserInput) {
         status = PlanStatus.WaitingForUserInput;
      } else if (stateInfo.cancelingOperation) {
         status = PlanStatus.CancelInProgress;
      } else if (stateInfo.state == RecoveryState.testInProgress) {
         status = PlanStatus.TestInProgress;
      } else if (stateInfo.state == RecoveryState.failoverInProgress) {
         status = PlanStatus.RecoveryInProgress;
      } else {
         throw new IllegalArgumentException(stateInfo.state + " is not an in-progress state.");
      }
      return new RecoveryStateProperties(status, stateInfo.state);
   }

   /**
    * Initializes the data structure with the states with a one to one association to
    * a plan status and no special logic involved.
    */
   private static void initTrivialStates() {
      // Several states share a status. Both ready states map to ReadyState, reprotectIncomplete
      // and peerReprotectIncomplete both map to IncompleteReprotect, and each initiated state maps
      // to the matching in-progress status. Each entry keeps its own state, so callers can still
      // tell them apart.
      _trivialStates.put(RecoveryState.readySending, new RecoveryStateProperties(PlanStatus.ReadyState, RecoveryState.readySending));
      _trivialStates.put(RecoveryState.readyReceiving, new RecoveryStateProperties(PlanStatus.ReadyState, RecoveryState.readyReceiving));
      _trivialStates.put(RecoveryState.noProtectionGroups, new RecoveryStateProperties(PlanStatus.NoProtectionGroups, RecoveryState.noProtectionGroups));
      _trivialStates.put(RecoveryState.readyMixed, new RecoveryStateProperties(PlanStatus.DirectionError, RecoveryState.readyMixed));
      _trivialStates.put(RecoveryState.deleting, new RecoveryStateProperties(PlanStatus.Deleting, RecoveryState.deleting));
      _trivialStates.put(RecoveryState.groupsInUse, new RecoveryStateProperties(PlanStatus.ProtectionGroupsInUse, RecoveryState.groupsInUse));
      _trivialStates.put(RecoveryState.testComplete, new RecoveryStateProperties(PlanStatus.TestComplete, RecoveryState.testComplete));
      _trivialStates.put(RecoveryState.testInterrupted, new RecoveryStateProperties(PlanStatus.TestInterrupted, RecoveryState.testInterrupted));
      _trivialStates.put(RecoveryState.cleanupInProgress, new RecoveryStateProperties(PlanStatus.CleanupInProgress, RecoveryState.cleanupInProgress));
      _trivialStates.put(RecoveryState.cleanupIncomplete, new RecoveryStateProperties(PlanStatus.CleanupIncomplete, RecoveryState.cleanupIncomplete));
      _trivialStates.put(RecoveryState.cleanupInterrupted, new RecoveryStateProperties(PlanStatus.CleanupInterrupted, RecoveryState.cleanupInterrupted));
      _trivialStates.put(RecoveryState.failedOver, new RecoveryStateProperties(PlanStatus.RecoveryComplete, RecoveryState.failedOver));
      _trivialStates.put(RecoveryState.peerFailedOver, new RecoveryStateProperties(PlanStatus.RecoveryStarted, RecoveryState.peerFailedOver));
      _trivialStates.put(RecoveryState.partialFailover, new RecoveryStateProperties(PlanStatus.PartialRecovery, RecoveryState.partialFailover));
      _trivialStates.put(RecoveryState.failoverIncomplete, new RecoveryStateProperties(PlanStatus.IncompleteRecovery, RecoveryState.failoverIncomplete));
      _trivialStates.put(RecoveryState.failoverInterrupted, new RecoveryStateProperties(PlanStatus.RecoveryInterrupted, RecoveryState.failoverInterrupted));
      _trivialStates.put(RecoveryState.reprotectInProgress, new RecoveryStateProperties(PlanStatus.ReprotectInProgress, RecoveryState.reprotectInProgress));
      _trivialStates.put(RecoveryState.reprotectIncomplete, new RecoveryStateProperties(PlanStatus.IncompleteReprotect, RecoveryState.reprotectIncomplete));
      _trivialStates.put(RecoveryState.peerReprotectIncomplete, new RecoveryStateProperties(PlanStatus.IncompleteReprotect, RecoveryState.peerReprotectIncomplete));
      _trivialStates.put(RecoveryState.partialReprotect, new RecoveryStateProperties(PlanStatus.PartialReprotect, RecoveryState.partialReprotect));
      _trivialStates.put(RecoveryState.reprotectInterrupted, new RecoveryStateProperties(PlanStatus.ReprotectInterrupted, RecoveryState.reprotectInterrupted));
      _trivialStates.put(RecoveryState.unknownState, new RecoveryStateProperties(PlanStatus.UnknownState, RecoveryState.unknownState));
      _trivialStates.put(RecoveryState.syncConflict, new RecoveryStateProperties(PlanStatus.SyncConflict, RecoveryState.syncConflict));
      _trivialStates.put(RecoveryState.testInitiated, new RecoveryStateProperties(PlanStatus.TestInProgress, RecoveryState.testInitiated));
      _trivialStates.put(RecoveryState.failoverInitiated, new RecoveryStateProperties(PlanStatus.RecoveryInProgress, RecoveryState.failoverInitiated));
      _trivialStates.put(RecoveryState.reprotectInitiated, new RecoveryStateProperties(PlanStatus.ReprotectInProgress, RecoveryState.reprotectInitiated));
   }

   private static void initModifyVmsEnabledStates() {
      // This method initializes the list of states where the modify VMs operations is enabled for
      // the recovery plan.
      _modifyVmsEnabledStates.add(RecoveryState.readySending);
      _modifyVmsEnabledStates.add(RecoveryState.readyReceiving);
      _modifyVmsEnabledStates.add(RecoveryState.readyMixed);
      _modifyVmsEnabledStates.add(RecoveryState.groupsInUse);
      _modifyVmsEnabledStates.add(RecoveryState.failedOver);
      _modifyVmsEnabledStates.add(RecoveryState.partialFailover);
      _modifyVmsEnabledStates.add(RecoveryState.failedOverSplit);
      _modifyVmsEnabledStates.add(RecoveryState.failoverIncomplete);
      _modifyVmsEnabledStates.add(RecoveryState.reprotectIncomplete);
      _modifyVmsEnabledStates.add(RecoveryState.peerReprotectIncomplete);
      _modifyVmsEnabledStates.add(RecoveryState.partialReprotect);
   }

   private static void initItemTypePositionMap() {
      // Some positions are not named after their item type. For example, restorePrimaryHosts maps
      // to beforeBeginPreparePrimarySiteHosts, and failoverCgGroup maps to beforeConfigureStorage;
      // keep the pairs as listed.
      _itemTypeToPositionMap = new HashMap<ItemType, Position>();
      _itemTypeToPositionMap.put(ItemType.presyncStorage, Position.beforePresyncStorage);
      _itemTypeToPositionMap.put(ItemType.shutdownProtectedSiteVms, Position.beforeShutdownProtectedSiteVms);
      _itemTypeToPositionMap.put(ItemType.resumeProtectedSiteVms, Position.beforeResumeProtectedSiteVms);
      _itemTypeToPositionMap.put(ItemType.powerOffRecoverySiteVms, Position.beforePowerOffRecoverySiteVms);
      _itemTypeToPositionMap.put(ItemType.resumeRecoverySiteVms, Position.beforeResumeRecoverySiteVms);
      _itemTypeToPositionMap.put(ItemType.beginPrepareStorage, Position.beforeBeginPrepareStorage);
      _itemTypeToPositionMap.put(ItemType.syncStorage, Position.beforeSyncStorage);
      _itemTypeToPositionMap.put(ItemType.restoreHosts, Position.beforeRestoreHosts);
      _itemTypeToPositionMap.put(ItemType.restorePrimaryHosts, Position.beforeBeginPreparePrimarySiteHosts);
      _itemTypeToPositionMap.put(ItemType.prepareStorage, Position.beforePrepareStorage);
      _itemTypeToPositionMap.put(ItemType.restoreStorage, Position.beforeRestoreStorage);
      _itemTypeToPositionMap.put(ItemType.suspendRecoverySiteVms, Position.beforeSuspendRecoverySiteVms);
      _itemTypeToPositionMap.put(ItemType.suspendProtectedSiteVms, Position.beforeSuspendProtectedSiteVms);
      _itemTypeToPositionMap.put(ItemType.recoverPriority1Vms, Position.beforeRecoverPriority1Vms);
      _itemTypeToPositionMap.put(ItemType.recoverPriority2Vms, Position.beforeRecoverPriority2Vms);
      _itemTypeToPositionMap.put(ItemType.recoverPriority3Vms, Position.beforeRecoverPriority3Vms);
      _itemTypeToPositionMap.put(ItemType.recoverPriority4Vms, Position.beforeRecoverPriority4Vms);
      _itemTypeToPositionMap.put(ItemType.recoverPriority5Vms, Position.beforeRecoverPriority5Vms);
      _itemTypeToPositionMap.put(ItemType.createPlaceholderVms, Position.beforeCreatePlaceholderVms);
      _itemTypeToPositionMap.put(ItemType.finalizeStorage, Position.beforeFinalizeStorage);
      _itemTypeToPositionMap.put(ItemType.reverseReplication, Position.beforeReverseReplication);
      _itemTypeToPositionMap.put(ItemType.discoverRuMetadata, Position.beforeDiscoverRuMetadataSync);
      _itemTypeToPositionMap.put(ItemType.syncRecoveryUnitMetadataOperation, Position.beforeSyncMetadata);
      _itemTypeToPositionMap.put(ItemType.restoreHostsBeforeMigration, Position.beforeRestoringHostsForMigration);
      _itemTypeToPositionMap.put(ItemType.suspendRecoverySiteVmsForMigration, Position.beforeSuspendRecoverySiteVmsForMigration);
      _itemTypeToPositionMap.put(ItemType.prepareStorageForVMotion, Position.beforePrepareStorageForVMotion);
      _itemTypeToPositionMap.put(ItemType.migrateRecoveryUnits, Position.beforeVMotionVms);
      _itemTypeToPositionMap.put(ItemType.disableRecoveryUnits, Position.beforeDisableProtectedSiteVms);
      _itemTypeToPositionMap.put(ItemType.deactivateRecoveryUnits, Position.beforeDeactivateRecoveryUnits);
      _itemTypeToPositionMap.put(ItemType.postProcessAfterDeactivate, Position.beforePostProcessAfterDeactivate);
      _itemTypeToPositionMap.put(ItemType.deactivateConsistencyGroups, Position.beforeDeactivateConsistencyGroups);
      _itemTypeToPositionMap.put(ItemType.failoverCgGroup, Position.beforeConfigureStorage);
      _itemTypeToPositionMap.put(ItemType.importRuGroup, Position.beforeImportVms);
      _itemTypeToPositionMap.put(ItemType.remediateRuGroup, Position.beforeApplyingPolicies);
      _itemTypeToPositionMap.put(ItemType.discoverCleanupTestPiggybackVmsGroup, Position.beforeDiscoverPiggybackUnits);
      _itemTypeToPositionMap.put(ItemType.cleanupTestRuGroup, Position.beforeCleanupRecoveryUnits);
      _itemTypeToPositionMap.put(ItemType.cleanupTestCgGroup, Position.beforeCleanupConsistencyGroups);
      // Wrapping must come after all puts, since the field is replaced by a read-only view and any
      // later put would throw UnsupportedOperationException.
      _itemTypeToPositionMap = Collections.unmodifiableMap(_itemTypeToPositionMap);
   }

   private static void initVmRecoveryStatusMap() {

      Object[][] statuses = {
            { RecoveryStatus.inProgress, RecoveryMode.test, RecoveryPlanVmRecoveryStatus.TestInProgress },
            { RecoveryStatus.inProgress, RecoveryMode.cleanup,
                  RecoveryPlanVmRecoveryStatus.CleanupInProgress },
            { RecoveryStatus.inProgress, RecoveryMode.failover,
                  RecoveryPlanVmRecoveryStatus.RecoveryInProgress },
            { RecoveryStatus.inProgress, RecoveryMode.reprotect,
                  RecoveryPlanVmRecoveryStatus.ReprotectInProgress },
            { RecoveryStatus.inProgress, RecoveryMode.none,
                  RecoveryPlanVmRecoveryStatus.ReadyToRecover },

            { RecoveryStatus.OK, RecoveryMode.test, RecoveryPlanVmRecoveryStatus.TestSucceeded },
            { RecoveryStatus.OK, RecoveryMode.cleanup,
                  RecoveryPlanVmRecoveryStatus.ReadyToRecover },
            { RecoveryStatus.OK, RecoveryMode.failover,
                  RecoveryPlanVmRecoveryStatus.RecoverySucceeded },
            { RecoveryStatus.OK, RecoveryMode.reprotect,
                  RecoveryPlanVmRecoveryStatus.ReadyToRecover },
            { RecoveryStatus.OK, RecoveryMode.none,
                  RecoveryPlanVmRecoveryStatus.ReadyToRecover },

            { RecoveryStatus.warning, RecoveryMode.test,
                  RecoveryPlanVmRecoveryStatus.TestWarning },
            { RecoveryStatus.warning, RecoveryMode.cleanup,
                  RecoveryPlanVmRecoveryStatus.ReadyToRecover },
            { RecoveryStatus.warning, RecoveryMode.failover,
                  RecoveryPlanVmRecoveryStatus.RecoveryWarning },
            { RecoveryStatus.warning, RecoveryMode.reprotect,
                  RecoveryPlanVmRecoveryStatus.ReadyToRecover },
            { RecoveryStatus.warning, RecoveryMode.none,
                  RecoveryPlanVmRecoveryStatus.ReadyToRecover },

            { RecoveryStatus.error, RecoveryMode.test, RecoveryPlanVmRecoveryStatus.TestError },
            { RecoveryStatus.error, RecoveryMode.cleanup,
                  RecoveryPlanVmRecoveryStatus.CleanupError },
            { RecoveryStatus.error, RecoveryMode.failover,
                  RecoveryPlanVmRecoveryStatus.RecoveryError },
            { RecoveryStatus.error, RecoveryMode.reprotect,
                  RecoveryPlanVmRecoveryStatus.ReprotectError },
            { RecoveryStatus.error, RecoveryMode.none,
                  RecoveryPlanVmRecoveryStatus.ReadyToRecover },

            { RecoveryStatus.incomplete, RecoveryMode.test,
                  RecoveryPlanVmRecoveryStatus.TestIncomplete },
            { RecoveryStatus.incomplete, RecoveryMode.cleanup,
                  RecoveryPlanVmRecoveryStatus.CleanupIncomplete },
            { RecoveryStatus.incomplete, RecoveryMode.failover,
                  RecoveryPlanVmRecoveryStatus.RecoveryIncomplete },
            { RecoveryStatus.incomplete, RecoveryMode.reprotect,
                  RecoveryPlanVmRecoveryStatus.ReprotectIncomplete },
            { RecoveryStatus.incomplete, RecoveryMode.none,
                  RecoveryPlanVmRecoveryStatus.ReadyToRecover }

      };
      for (Object[] entry : statuses) {
         // Each row is cast by position: column 0 is the RecoveryStatus, column 1 the
         // RecoveryMode, and column 2 the result. A row in another order fails with
         // ClassCastException during class initialization. A repeated pair silently overwrites the
         // earlier cell.
         _vmRecoveryStatusMapObj[((RecoveryStatus) entry[0]).ordinal()][((RecoveryMode) entry[1])
               .ordinal()] = (RecoveryPlanVmRecoveryStatus) entry[2];

      }
   }

   /**
    * Checks if the plan state has a direction error.
    *
    * @param state
    *           the recovery plan state.
    * @return True if the state has a direction error, false otherwise.
    */
   public static boolean hasDirectionError(RecoveryState state) {

      // This works on RecoveryState and is not the same set as isDirectionIssue, which works on
      // PlanStatus. partialReprotect and reprotectIncomplete count here, but their statuses do not
      // count there. A null state returns false.
      return state == RecoveryState.readyMixed
            || state == RecoveryState.partialReprotect
            || state == RecoveryState.reprotectIncomplete
            || state == RecoveryState.peerReprotectIncomplete
            || state == RecoveryState.syncConflict
            || state == RecoveryState.unknownState;
   }

   public static RecoveryPlanSpec toRecoveryPlanSpec(CreatePlanData spec) {
      // Validate.notNull throws IllegalArgumentException for a null spec.
      Validate.notNull(spec);
      RecoveryPlanSpec result = new RecoveryPlanSpec();
      result.name = spec.getName();
      result.description = spec.getDescription();
      result.groupsToAdd = spec.getGroupsToAdd();
      result.groupsToRemove = spec.getGroupsToRemove();
      RecoveryPlanSpec.SiteSpec siteSpec = new RecoveryPlanSpec.SiteSpec();
      // mappingsToAdd stays unset when there are no test networks to add, while mappingsToRemove
      // is assigned as given, null included.
      if(!ArrayUtils.isEmpty(spec.getTestNetworksToAdd())) {
         List<TestNetworkMapping> mappingsList = Arrays.stream(spec.getTestNetworksToAdd())
                 .map(TestNetworkDrData::toTestNetworkMapping)
                 .collect(Collectors.toList());
         siteSpec.mappingsToAdd = mappingsList.toArray(new TestNetworkMapping[mappingsList.size()]);
      }

      siteSpec.mappingsToRemove = spec.getTestNetworksToRemove();
      // A site spec is always attached, even when empty. Only one side is filled, and the other
      // side's settings are left unset.
      if (spec.isRecoverySiteLocal()) {
         result.localSettings = siteSpec;
      } else {
         result.remoteSettings = siteSpec;
      }
      return result;
   }

   /**
    * Checks if the {@link PlanStatus} state has an issue.
    *
    * @param status
    *           the plan status for which to check for issues.
    * @return True if the state has an issue, false otherwise.
    */
   public static boolean hasStatusIssue(PlanStatus status) {

      boolean result = false;

      // A null status throws NullPointerException from the switch; the same holds for
      // isInErrorState, isInInterruptedState and isDirectionIssue. Statuses with no case, such as
      // ReadyState, Deleting, CancelInProgress and the in-progress ones, count as no issue.
      switch (status) {
         case NoProtectionGroups:
         case DirectionError:
         case WaitingForUserInput:
         case TestComplete:
         case TestInterrupted:
         case CleanupIncomplete:
         case CleanupInterrupted:
         case RecoveryComplete:
         case PartialRecovery:
         case RecoverySplitBrain:
         case DisasterRecoveryComplete:
         case IncompleteRecovery:
         case RecoveryInterrupted:
         case IncompleteReprotect:
         case PartialReprotect:
         case ReprotectInterrupted:
         case UnknownState:
         case SyncConflict:
            result = true;
            break;
         default: {
            result = false;
         }
      }

      return result;
   }

   /**
    * Get if the plan state is error state.
    *
    * @param status
    *           the plan status for which to check for issues.
    * @return True if the plan state is error state, false otherwise.
    */
   public static boolean isInErrorState(PlanStatus status) {

      boolean result;
      // Only these four statuses count as errors. An interrupted or incomplete status is not an
      // error here.
      switch (status) {
         case DirectionError:
         case RecoverySplitBrain:
         case UnknownState:
         case SyncConflict:
            result = true;
            break;
         default:
            result = false;
      }

      return result;
   }

   /**
    * Get if the plan state is interrupted state.
    *
    * @param status {@link PlanStatus} to check.
    * @return True if the plan state is interrupted state, false otherwise.
    */
   public static boolean isInInterruptedState(PlanStatus status) {

      boolean result;
      switch (status) {
         case TestInterrupted:
         case CleanupInterrupted:
         case RecoveryInterrupted:
         case ReprotectInterrupted:
            result = true;
            break;
         default:
            result = false;
      }

      return result;
   }

   /**
    * Checks if the {@link PlanStatus} has a direction issue.<br>
    *
    * @param status
    *           the plan status for which to check for direction issue.
    * @return True if the status has a direction issue. False otherwise.
    */
   public static boolean isDirectionIssue(PlanStatus status) {

      boolean result;

      switch (status) {
         case NoProtectionGroups:
         case DirectionError:
         case ProtectionGroupsInUse:
         case UnknownState:
         case SyncConflict:
            result = true;
            break;
         default:
            result = false;
            break;
      }

      return result;

   }

   /**
    * Checks if the plan is waiting for user input.
    *
    * @param status
    *           the plan status for which to check for user input.
    * @return True if the plan is waiting for user input. False otherwise.
    */
   public static boolean isInWaitingInputState(PlanStatus status) {

      return status == PlanStatus.WaitingForUserInput;
   }

   /**
    * Get if switching recovery steps mode is enable for specific
    * {@link RecoveryState}.
    *
    * @param state
    *           recovery plan state that indicates the site where step changes
    *           are applied
    * @return True if switching recovery steps mode is enable for specific
    *         {@link RecoveryState}.
    * @throws IllegalArgumentException
    *            in case an unknown state is being checked.
    */
   public static boolean isChangingModeEnabled(RecoveryState state)
         throws IllegalArgumentException {
      boolean result = false;
      // Only the two ready states allow switching. A null state throws NullPointerException, and a
      // state with no case, such as rollbackInProgress, throws IllegalArgumentException.
      switch (state) {
         case readySending:
         case readyReceiving:
            result = true;
            break;
         case peerFailedOver:
         case peerReprotectIncomplete:
            result = false;
            break;
         case noProtectionGroups:
         case readyMixed:
         case deleting:
         case testInProgress:
         case groupsInUse:
         case testComplete:
         case testInterrupted:
         case cleanupInProgress:
         case cleanupIncomplete:
         case cleanupInterrupted:
         case failoverInProgress:
         case failedOver:
         case partialFailover:
         case failedOverSplit:
         case failoverIncomplete:
         case failoverInterrupted:
         case reprotectInProgress:
         case reprotectIncomplete:
         case partialReprotect:
         case reprotectInterrupted:
         case unknownState:
         case syncConflict:
         case testInitiated:
         case failoverInitiated:
         case reprotectInitiated:
            result = false;
            break;
         default:
            throw new IllegalArgumentException("Unknown recovery plan state: " + state.toString());
      }
      return result;
   }
}
