/*
 * Decides which recovery plan actions are enabled for a request whose context, or first secondary
 * context, is a recovery plan. handleImpl loads the plan's SRM connectivity and the recovery-site
 * plan state together and then takes one of several paths. It returns a reduced list when the user
 * is not authenticated and the recovery site is remote, an all-disabled list when the
 * recovery-site plan is unset or its SRM server is not ok, and otherwise a full list built from
 * the plan's operation status. The full list merges streams from getPlanActions,
 * getRunPlanActions, getExportStepsAction and getCancelAction into one DrDataList. Each recovery
 * manager is reached through getRecoveryManager, which builds a stub from the SRM server named by
 * a reference's server GUID.
 */
package com.vmware.srm.client.plans.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.actions.FreeActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.authorization.PrivilegeCheckHelper;
import com.vmware.srm.client.infrastructure.authorization.data.PrivilegeAvailability;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates SRM recovery plan actions availability
 */
public class RecoveryPlanActionsProvider extends FreeActionsRequestHandler {
   /**
    * Key in the request's additionalData whose non-null value enables the export-steps action.
    */
   private static final String VIEWPORT_PROPERTY = "viewportRef";
   /**
    * Privilege checked before a running test recovery can be cancelled.
    */
   private static final String VCDR_RECOVERYPROFILE_COM_VMWARE_VCDR_RUN =
         "VcDr.RecoveryProfile.com.vmware.vcDr.Run";
   /**
    * Privilege checked before a running failover can be cancelled.
    */
   private static final String VCDR_RECOVERYPROFILE_COM_VMWARE_VCDR_FAILOVER = "VcDr.RecoveryProfile.com.vmware.vcDr.Failover";
   private static final Logger LOGGER = LoggerFactory
         .getLogger(RecoveryPlanActionsProvider.class);

   @Override
   public Promise<DrDataList<ActionAvailabilityData>> handleImpl(ActionsRequestData requestData,
                                                            FreeRequestContext context) {

      SrmServersView view = (SrmServersView) context.view();
      MoRefData planMoRef = getPlan(requestData);
      // A request without a recovery plan reference gets an empty list, not a list of disabled
      // actions.
      if (planMoRef == null) {
         return Promises.resolve(DrDataList.empty());
      }

      // Connectivity and state info are requested together because the branching below needs both.
      Promise<SrmConnectedData> connectedDataPromise = ConnectivityUtil
            .getSrmConnectedData(planMoRef, view);
      Promise<RecoverySitePlanStateInfo> stateInfoPromise = PlanUtil
            .getRecoverySitePlanStateInfo(planMoRef, view, true);

      return connectedDataPromise
            .thenCombineCompose(stateInfoPromise, (connectedData, stateInfo) -> {

               // Created up front and filled by whichever branch asks a recovery manager for the
               // operation status; each call uses it on at most one branch.
               FuturePromise<RecoveryManager.RecoveryPlanOperationStatus> opStatusPromise =
                     new FuturePromise<>();

               // not authenticated and the recovery site is remote: only edit and delete
               // may be enabled, depending on the plan's valid operations
               if (!connectedData.isAuthenticated() && !stateInfo.isRecoverySiteLocal) {
                  // This branch queries the recovery manager of the server named by the requested
                  // plan reference itself, not the recovery-site plan.
                  Promise<RecoveryManager> rmPromise = getRecoveryManager(view, planMoRef);
                  return rmPromise.thenCompose(rm -> {
                     rm.retrievePlanOperationStatus(planMoRef, opStatusPromise);
                     return opStatusPromise;
                  }).thenApply(this::getNotAuthenticatedActionsList);
               }

               // the recovery site plan may be unset; disable all actions then
               if (stateInfo.plan == null) {
                  LOGGER.warn("Disabling plan [{}] actions, because recovery site plan is unset.",
                        planMoRef);
                  return Promises.resolve(getDisabledActionsList());
               }

               // materialize turns a failed server lookup into a result object. The failure can
               // then be mapped to no_connection and end in a disabled list instead of a failed
               // promise.
               return view.getSrmBy(stateInfo.plan.getServerGuid()).materialize()
                     .thenCompose(promiseResult -> {
                        if (promiseResult.isSuccessful()) {
                           return promiseResult.getResult().getStatus();
                        }
                        return Promises.resolve(Server.Status.no_connection);
                     }).thenCompose(srmStatus -> {
                        // Only an ok status leads to the full list. Here the operation status
                        // comes from the recovery-site plan's own server, and getActionsList also
                        // receives the state info for the cancel check.
                        if (Server.Status.ok.equals(srmStatus)) {
                           Promise<RecoveryManager> rmPromise =
                                 getRecoveryManager(view, stateInfo.plan);
                           return rmPromise.thenCompose(rm -> {
                              rm.retrievePlanOperationStatus(stateInfo.plan, opStatusPromise);
                              return opStatusPromise.thenCompose(opStatus -> getActionsList(view,
                                    opStatus, requestData, stateInfo));
                           });
                        }
                        LOGGER.warn(
                              "Disabling plan {} actions, because SRM server {} has status [{}]",
                              stateInfo.plan, stateInfo.plan.getServerGuid(),
                              srmStatus.toString());
                        return Promises.resolve(getDisabledActionsList());
                     });
            });
   }

   /**
    * Accepts the request context when its type is DrRecoveryRecoveryPlan, otherwise the secondary
    * context at index 0 if it has that type. Later secondary entries are never examined, and the
    * result is null when neither matches.
    */
   private MoRefData getPlan(ActionsRequestData request) {
      if ("DrRecoveryRecoveryPlan".equals(request.getContext().getType())) {
         return request.getContext();
      }
      if (request.getSecondaryContext() != null) {
         MoRefData[] secondaryContext = request.getSecondaryContext();
         if (secondaryContext.length > 0 &&
               "DrRecoveryRecoveryPlan".equals(secondaryContext[0].getType())) {
            return secondaryContext[0];
         }
      }
      return null;
   }

   /**
    * Plan and run entries are always included, while export and cancel entries appear only when
    * their IDs were requested. The merged streams are folded into one DrDataList by adding each
    * item to the seed list.
    */
   private Promise<DrDataList<ActionAvailabilityData>> getActionsList(SrmServersView view,
         RecoveryManager.RecoveryPlanOperationStatus opStatus, ActionsRequestData requestData,
         RecoverySitePlanStateInfo stateInfo) {
      List<String> actionIds = Arrays.asList(requestData.getActionIds());

      Stream<ActionAvailabilityData> planActions = getPlanActions(opStatus.getValidOperations());
      Stream<ActionAvailabilityData> runPlanActions = getRunPlanActions(opStatus.getValidWorkflows());
      Stream<ActionAvailabilityData> exportStepsAction =
            getExportStepsAction(actionIds, requestData.getAdditionalData());
      Stream<ActionAvailabilityData> cancelAction =
            getCancelAction(view, actionIds, opStatus, stateInfo);

      return planActions.merge(runPlanActions, exportStepsAction, cancelAction)
            .reduce(new DrDataList<>(), (list, item) -> {
               list.add(item);
               return list;
            });
   }

   /**
    * Returns seven entries, all disabled for a null array. Otherwise the six editing actions share
    * one flag, set when reconfigure is a valid operation, and deleteRecoveryPlan follows destroy.
    * Example: valid operations [destroy] enable only deleteRecoveryPlan.
    */
   private Stream<ActionAvailabilityData> getPlanActions(
         RecoveryManager.RecoveryPlanConfigureOperation[] validOpsArray) {
      if (validOpsArray == null) {
         // if undefined, then all disabled
         return Streams
               .just(
                     new ActionAvailabilityData("editRecoveryPlan", false),
                     new ActionAvailabilityData("deleteRecoveryPlan", false),
                     new ActionAvailabilityData("addStepBefore", false),
                     new ActionAvailabilityData("addStepAfter", false),
                     new ActionAvailabilityData("addVmToSuspend", false),
                     new ActionAvailabilityData("editStep", false),
                     new ActionAvailabilityData("deleteStep", false)
               );
      }
      List<RecoveryManager.RecoveryPlanConfigureOperation> validOperations =
            Arrays.asList(validOpsArray);
      boolean isEditAvailable =
            validOperations.contains(RecoveryManager.RecoveryPlanConfigureOperation.reconfigure);
      return Streams
            .just(
                  new ActionAvailabilityData("editRecoveryPlan",
                        isEditAvailable),
                  new ActionAvailabilityData("addStepBefore",
                        isEditAvailable),
                  new ActionAvailabilityData("addStepAfter",
                        isEditAvailable),
                  new ActionAvailabilityData("addVmToSuspend", isEditAvailable),
                  new ActionAvailabilityData("editStep", isEditAvailable),
                  new ActionAvailabilityData("deleteStep", isEditAvailable),
                  new ActionAvailabilityData("deleteRecoveryPlan",
                        validOperations.contains(RecoveryManager.RecoveryPlanConfigureOperation.destroy))
            );
   }

   /**
    * Maps each run action to one workflow: runTestRecovery to testFailover, runCleanupRecovery to
    * cleanup, runFailover to failover and runReprotect to reprotect. A null array disables all
    * four, and an empty array gives the same result through the contains checks.
    */
   private Stream<ActionAvailabilityData> getRunPlanActions(
         RecoveryManager.RecoveryWorkflow[] validWorkflows) {
      if (validWorkflows == null) {
         // if undefined, then all disabled
         return Streams
               .just(
                     new ActionAvailabilityData("runTestRecovery", false),
                     new ActionAvailabilityData("runCleanupRecovery", false),
                     new ActionAvailabilityData("runFailover", false),
                     new ActionAvailabilityData("runReprotect", false)
               );
      }
      List<RecoveryManager.RecoveryWorkflow> validWorkflowsList = Arrays.asList(validWorkflows);
      return Streams
            .just(
                  new ActionAvailabilityData("runTestRecovery", validWorkflowsList
                        .contains(RecoveryManager.RecoveryWorkflow.testFailover)),
                  new ActionAvailabilityData("runCleanupRecovery", validWorkflowsList
                        .contains(RecoveryManager.RecoveryWorkflow.cleanup)),
                  new ActionAvailabilityData("runFailover",
                        validWorkflowsList.contains(RecoveryManager.RecoveryWorkflow.failover)),
                  new ActionAvailabilityData("runReprotect",
                        validWorkflowsList.contains(RecoveryManager.RecoveryWorkflow.reprotect))
            );
   }

   /**
    * Returns no entry unless cancelPlan was requested. Cancel needs a cancellable workflow that is
    * not already cancelled. During testInProgress or failoverInProgress, the user must also hold
    * the Run or the Failover privilege, respectively, on the recovery-site plan. In any other
    * state the flag is returned as it is, with no privilege check.
    */
   private Stream<ActionAvailabilityData> getCancelAction(SrmServersView view,
         List<String> actionIds, RecoveryManager.RecoveryPlanOperationStatus opStatus,
         RecoverySitePlanStateInfo stateInfo) {
      if (!actionIds.contains("cancelPlan")) {
         return Streams.empty();
      }

      boolean isCancelAvailable =
            opStatus.isWorkflowCancellable() && !opStatus.isWorkflowCancelled();
      // The recovery state is read from the state info nested in the recovery-site plan info.
      RecoveryPlan.RecoveryState recoveryState = stateInfo.stateInfo.state;

      if (isCancelAvailable &&
            (RecoveryPlan.RecoveryState.testInProgress.equals(recoveryState) ||
                  RecoveryPlan.RecoveryState.failoverInProgress.equals(recoveryState))) {
         String privilege;
         if (RecoveryPlan.RecoveryState.testInProgress.equals(recoveryState)) {
            privilege = VCDR_RECOVERYPROFILE_COM_VMWARE_VCDR_RUN;
         } else {
            privilege = VCDR_RECOVERYPROFILE_COM_VMWARE_VCDR_FAILOVER;
         }
         return PrivilegeCheckHelper.hasSrmPrivilegeOnEntity(view, new String[] {privilege},
               stateInfo.plan).thenApply(entityPrivilege -> {
                  // allMatch on an empty availability array yields true, so the action is enabled
                  // when no availabilities come back.
                  boolean hasPrivilege = Arrays.stream(entityPrivilege.getPrivilegeAvailabilities())
                        .allMatch(PrivilegeAvailability::isGranted);
                  return new ActionAvailabilityData("cancelPlan",
                        hasPrivilege);
               }).toStream();
      }
      return Streams
            .just(new ActionAvailabilityData("cancelPlan", isCancelAvailable));
   }

   private Stream<ActionAvailabilityData> getExportStepsAction(List<String> actionIds,
         Map<String, Object> additionalData) {
      if (!actionIds.contains("exportRecoverySteps")) {
         return Streams.empty();
      }
      // A null additionalData map is treated like a missing viewport reference, which disables
      // export.
      Object viewportRef =
            additionalData != null ? additionalData.get(VIEWPORT_PROPERTY) : null;
      return Streams.just(
            new ActionAvailabilityData("exportRecoverySteps",
                  viewportRef != null));
   }

   /**
    * Returns nine entries for a user who is not authenticated against a remote recovery site.
    * Seven are always disabled, and only editRecoveryPlan and deleteRecoveryPlan follow
    * reconfigure and destroy. ArrayUtils.isNotEmpty turns a null or empty operations array into an
    * empty list, which leaves both disabled.
    */
   private DrDataList<ActionAvailabilityData> getNotAuthenticatedActionsList(
         RecoveryManager.RecoveryPlanOperationStatus opStatus) {
      DrDataList<ActionAvailabilityData> actionsList = new DrDataList<>();
      actionsList
            .add(new ActionAvailabilityData("exportRecoverySteps", false));
      actionsList.add(new ActionAvailabilityData("runTestRecovery", false));
      actionsList.add(new ActionAvailabilityData("runCleanupRecovery", false));
      actionsList.add(new ActionAvailabilityData("runFailover", false));
      actionsList.add(new ActionAvailabilityData("runReprotect", false));
      actionsList.add(new ActionAvailabilityData("cancelPlan", false));
      actionsList.add(new ActionAvailabilityData("addVmToSuspend", false));

      List<RecoveryManager.RecoveryPlanConfigureOperation> validOperations = ArrayUtils
            .isNotEmpty(opStatus.getValidOperations()) ?
                  Arrays.asList(opStatus.getValidOperations()) :
                  Collections.emptyList();

      actionsList.add(new ActionAvailabilityData("editRecoveryPlan",
            validOperations.contains(RecoveryManager.RecoveryPlanConfigureOperation.reconfigure)));
      actionsList.add(new ActionAvailabilityData("deleteRecoveryPlan",
            validOperations.contains(RecoveryManager.RecoveryPlanConfigureOperation.destroy)));
      return actionsList;
   }

   /**
    * Nine fixed disabled entries, used when the recovery-site plan is unset or its SRM server is
    * not ok; unlike getPlanActions, the list has no step actions.
    */
   private DrDataList<ActionAvailabilityData> getDisabledActionsList() {
      DrDataList<ActionAvailabilityData> actionsList = new DrDataList<>();
      actionsList
            .add(new ActionAvailabilityData("exportRecoverySteps", false));
      actionsList.add(new ActionAvailabilityData("runTestRecovery", false));
      actionsList.add(new ActionAvailabilityData("runCleanupRecovery", false));
      actionsList.add(new ActionAvailabilityData("runFailover", false));
      actionsList.add(new ActionAvailabilityData("runReprotect", false));
      actionsList.add(new ActionAvailabilityData("cancelPlan", false));
      actionsList.add(new ActionAvailabilityData("addVmToSuspend", false));
      actionsList.add(new ActionAvailabilityData("editRecoveryPlan", false));
      actionsList.add(new ActionAvailabilityData("deleteRecoveryPlan", false));
      return actionsList;
   }

   /**
    * Looks up the SRM server by the reference's server GUID, fetches its service content and
    * builds a stub for the recovery manager reference in that content. Each call repeats these
    * lookups.
    */
   private Promise<RecoveryManager> getRecoveryManager(SrmServersView view,
         ManagedObjectReference planMoRef) {
      Promise<SrmServer> srmPromise = view.getSrmBy(planMoRef.getServerGuid());
      return srmPromise.thenCompose(srm -> {
         SrmService srmService = (SrmService) srm.service();
         Promise<ServiceInstanceContent> contentPromise = srmService.getContent();
         return contentPromise.thenApply(
               content -> (RecoveryManager) srmService.createStub(content.getRecoveryManager()));
      });
   }
}
