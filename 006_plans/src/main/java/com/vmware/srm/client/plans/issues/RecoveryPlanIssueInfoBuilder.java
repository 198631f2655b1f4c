/*
 * Builds the IssueInfo shown for a recovery plan whose status carries an issue, resolving extra
 * data through Promise chains. The entry point picks error or warning severity and returns null
 * for plans without an issue. For a plan that is not local, it first reads the peer plan reference
 * so the issue can point at it. The private builder then picks one of four shapes by status: a
 * direction issue; an interrupted or waiting-for-input state with the earliest prompt's raised
 * time; recovery complete; or any other issue, with a stop time from the plan's recovery history.
 * Failures in the final history or task lookups resolve to a null time rather than a failed
 * promise.
 */
package com.vmware.srm.client.plans.issues;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.IssueStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.plans.data.PlanStatus;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryResult;
import com.vmware.vim.binding.dr.recovery.RecoveryTask;
import com.vmware.vim.binding.dr.recovery.fault.HistoryKeyNotFound;
import com.vmware.vim.binding.dr.recovery.fault.RunKeyNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Date;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates IssueInfo if any, based on the current PlanStatus and the RecoveryPlan history.
 * All flows currently, at this point of creating the IssueInfo are different depending on the
 * current PlanStatus, so only the PlanStatus and the History are the only things we need.
 */
public class RecoveryPlanIssueInfoBuilder {
   /**
    * Used only to warn about the two history-lookup faults in endTimeHistoryData.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(RecoveryPlanIssueInfoBuilder.class);

   static Promise<IssueInfo> createIssueInfo(SrmServersView srmServersView,
         ManagedObjectReference planRef, PlanStatus planStatus, String planName, boolean isLocal) {
      // Severity depends on the status alone: error when PlanUtil reports an error state,
      // otherwise warning. It is then passed unchanged to the builder.
      IssueStatus issueStatus = PlanUtil.isInErrorState(planStatus)?
            IssueStatus.error : IssueStatus.warning;

      // Statuses without an issue resolve to a null IssueInfo, so callers must expect null values.
      if (PlanUtil.hasStatusIssue(planStatus)) {
         // For a local plan no peer lookup is made, so every branch of the builder falls back to
         // planRef as the issue's object.
         if (isLocal) {
            return createIssueInfo(
                  srmServersView, planRef, planStatus, planName, issueStatus, null);

         } else {
            // collects the plan from the remote side
            Promise<PcResult> pcPromise = PCUtil.retrieveProperties(
                  srmServersView, planRef, new String[] { RECOVERY_PLAN.PEER_.PLAN });

            // The builder runs only after the peer reference has been read, because it takes that
            // reference as an argument.
            return pcPromise.thenCompose(pcResult -> {
               // A null peer reference is tolerated, because each IssueInfo branch falls back to
               // planRef.
               ManagedObjectReference planPeerRef = (ManagedObjectReference) pcResult.getProperty(
                     planRef, RECOVERY_PLAN.PEER_.PLAN);

               return createIssueInfo(
                     srmServersView, planRef, planStatus, planName, issueStatus, planPeerRef);
            });
         }

      } else {
         // skip plans without issue
         return Promises.resolve(null);
      }
   }

   /**
    * Creates IssueInfo and returns it. The method expects an already resolved planPeerRef,
    * if such exists.
    */
   private static Promise<IssueInfo> createIssueInfo(SrmServersView srmServersView,
         ManagedObjectReference planRef, PlanStatus planStatus, String planName,
         IssueStatus issueStatus, ManagedObjectReference planPeerRef) {
      // Branch order matters: a status takes the first matching branch. Every issue status not
      // caught by the first three branches gets the history stop-time branch with the
      // viewPlanHistory action.
      if (PlanUtil.isDirectionIssue(planStatus)) {
         return Promises.resolve(new IssueInfo(
               // when planPeer is missing we display the local MoRef
               planPeerRef != null? planPeerRef : planRef,
               planName,
               PlanUtil.getLocalizedStatusLabel(planStatus),
               null,
               issueStatus,
               "editRecoveryPlan",
               PlanL10N.localize("plan.issue.type")));

      } else if (PlanUtil.isInInterruptedState(planStatus) ||
                 PlanUtil.isInWaitingInputState(planStatus)) {
         // The time is when the earliest user prompt was raised, and it can be null when no task
         // or prompt is found. The action is viewRecoverySteps.
         return getPromptRaisedTime(srmServersView, planRef)
            .thenApply(promptRaisedTime -> new IssueInfo(
               planPeerRef != null? planPeerRef : planRef,
               planName,
               PlanUtil.getLocalizedStatusLabel(planStatus),
               promptRaisedTime,
               issueStatus,
               "viewRecoverySteps",
               PlanL10N.localize("plan.issue.type")));
      } else if (planStatus == PlanStatus.RecoveryComplete) {
         // Uses a fixed localized label instead of the status label, offers runReprotect, and
         // makes no time lookup.
         return Promises.resolve(new IssueInfo(
               // when planPeer is missing we display the local MoRef
               planPeerRef != null? planPeerRef : planRef,
               planName,
               PlanL10N.localize("plan.issue.recoveryComplete"),
               null,
               issueStatus,
               "runReprotect",
               PlanL10N.localize("plan.issue.type")));
      } else {
         // endTime is null when the end-time history read fails, or when it finds no result or no
         // stop time.
         return recoveryPlanEndTime(planRef, srmServersView)
               .thenApply(endTime -> new IssueInfo(
                     // when planPeer is missing we display the local MoRef
                     planPeerRef != null? planPeerRef : planRef,
                     planName,
                     PlanUtil.getLocalizedStatusLabel(planStatus),
                     endTime,
                     issueStatus,
                     "viewPlanHistory",
                     PlanL10N.localize("plan.issue.type")));
      }
   }

   private static Promise<Date> recoveryPlanEndTime(final ManagedObjectReference planRef,
         final SrmServersView srmServersView) {
      // The history key property and the history manager are fetched as two promises, and
      // thenCombineCompose hands both results to the lambda.
      Promise<PcResult> historyKeyPromise = PCUtil.retrieveProperties(
            srmServersView, planRef, new String[]{ RECOVERY_PLAN.INFO_.HISTORY_KEY });
      Promise<RecoveryHistoryManager> historyManagerPromise =
            PlanUtil.getHistoryManager(srmServersView, planRef);

      return historyKeyPromise.thenCombineCompose(
            historyManagerPromise, (historyKey, historyManager) -> {
               Promise<Date> endTimePromise =
                     endTimeHistoryData(planRef, historyKey, historyManager);

               // materialize turns a failed end-time read into a result object, so that failure
               // becomes a null date and the issue is still built.
               return endTimePromise.materialize().thenApply(result -> {
                  if (!result.isSuccessful()) {
                     return null;
                  }
                  return result.getResult();
               });
            });
   }

   private static Promise<Date> endTimeHistoryData(final ManagedObjectReference planRef,
         final PcResult pcResult, RecoveryHistoryManager historyManager) {
      // The history key is read from the property result as a Long and passed to the history
      // manager.
      final Long historyKey = (Long)pcResult.getProperty(
            planRef, RECOVERY_PLAN.INFO_.HISTORY_KEY);

      final FuturePromise<RecoveryResult[]> resultPromise = new FuturePromise<>();

      // resultPromise is the callback that receives the result array of this asynchronous call.
      historyManager.retrieveRecoveryResult(historyKey, null, 1, resultPromise);

      return resultPromise.materialize().thenApply(result -> {
         Date stopTime = null;

         // On success the time comes from the first array entry. RunKeyNotFound and
         // HistoryKeyNotFound are logged as warnings, and every error, logged or not, resolves to
         // null instead of a failure.
         if (result.isSuccessful()) {
            // An empty array, or a first entry whose stopTime is null, leaves stopTime null.
            if (result.getResult().length > 0) {
               stopTime = result.getResult()[0].stopTime != null?
                     result.getResult()[0].stopTime.getTime() : null;
            }

            return stopTime;
         } else if (result.getError() instanceof RunKeyNotFound) {
            LOGGER.warn("Getting the recent history failed for [{}] with RunKeyNotFound: {}",
                  planRef, result.getError().getMessage());

            return null;
         } else if (result.getError() instanceof HistoryKeyNotFound) {
            LOGGER.warn("Getting the recent history failed for [{}] with HistoryKeyNotFound: {}",
                  planRef, result.getError().getMessage());

            return null;
         }

         // Errors of any other type are not logged and also yield null.
         return null;
      });
   }

   private static Promise<Date> getPromptRaisedTime(
         SrmServersView srmServersView, ManagedObjectReference planRef) {
      // Reads the plan's task, the peer task and the peer plan in one retrieval. tryGetProperty is
      // used for the two task references, so a missing one falls through to the next source.
      Promise<PcResult> pcPromise = PCUtil.retrieveProperties(srmServersView,
            planRef,
            new String[] { "task", RECOVERY_PLAN.PEER_.TASK, RECOVERY_PLAN.PEER_.PLAN});

      return pcPromise.thenCompose(pcResult -> {
         ManagedObjectReference taskRef = (ManagedObjectReference) pcResult.tryGetProperty(
               planRef, "task");
         if (taskRef != null) {
            return getRaisedTime(srmServersView, taskRef);
         }

         ManagedObjectReference peerTaskRef = (ManagedObjectReference) pcResult.tryGetProperty(
               planRef, RECOVERY_PLAN.PEER_.TASK);
         if (peerTaskRef != null) {
            return getRaisedTime(srmServersView, peerTaskRef);
         }

         // Only when neither task reference is set is the peer plan queried, in a second
         // retrieval.
         return getPeerPlanPrompRaisedTime(srmServersView, planRef, pcResult);
      });
   }

   private static Promise<Date> getPeerPlanPrompRaisedTime(
         SrmServersView srmServersView, ManagedObjectReference planRef,
         PcResult pcResult) {
      // Uses getProperty, not tryGetProperty, for the peer plan reference, unlike the task lookups
      // above.
      ManagedObjectReference peerPlanRef = (ManagedObjectReference) pcResult.getProperty(
            planRef, RECOVERY_PLAN.PEER_.PLAN);

      Promise<PcResult> pcPromisePeer = PCUtil.retrieveProperties(
            srmServersView, peerPlanRef, new String[] {"task"} );

      return pcPromisePeer
            .materialize()
            .thenCompose(peerPropertiesResult -> {
               // A failed retrieval for the peer plan yields a null time rather than failing the
               // issue.
               if (!peerPropertiesResult.isSuccessful()) {
                  return Promises.resolve(null);
               }

               ManagedObjectReference taskRefPeer = (ManagedObjectReference)
                     peerPropertiesResult.getResult().tryGetProperty(peerPlanRef, "task");

               // If the peer plan has no task reference, there is no prompt time to report.
               if (taskRefPeer == null) {
                  return Promises.resolve(null);
               }

               return getRaisedTime(srmServersView, taskRefPeer);
            });
   }

   private static Promise<Date> getRaisedTime(
         SrmServersView srmServersView, ManagedObjectReference taskRef) {
      // The server is resolved from the task reference's own server GUID rather than assumed to be
      // local.
      Promise<SrmServer> srmServerPromise = srmServersView.getSrmBy(taskRef.getServerGuid());

      return srmServerPromise
            .materialize()
            .thenCompose(srmServerResult -> {
               // If that server cannot be resolved, the time is null.
               if (!srmServerResult.isSuccessful()) {
                  return Promises.resolve(null);
               }

               SrmServer srmServer = srmServerResult.getResult();
               // createStub on that server's service gives a RecoveryTask for the reference; a
               // null stub yields a null time.
               RecoveryTask task = (RecoveryTask) ((SrmService) srmServer.service()).createStub(taskRef);

               if (task == null) {
                  return Promises.resolve(null);
               }

               // Get the user prompt from the task
               FuturePromise<RecoveryTask.PromptRecord[]> syncFuture = new FuturePromise<>();
               // syncFuture is the callback that receives the prompt records.
               task.getUserPrompt(syncFuture);

               return syncFuture.thenApply(prompts -> {
                  // The earliest raised time wins: each raisedTime is converted to a Date, the
                  // dates are sorted ascending and the first is taken. For example, prompts raised
                  // at 10:05 and 10:02 give 10:02. A null or empty prompt array gives null.
                  if (prompts != null && prompts.length > 0) {
                     return Stream.of(prompts)
                           .map(prompt -> prompt.raisedTime.getTime())
                           .sorted()
                           .findFirst()
                           .get();
                  }
                  return null;
               });
            });
   }
}
