/*
 * Builds a recovery viewport over a plan's steps inside a managed task and returns only that
 * task's reference. The task discards the client's previous viewport if one is given, then reads
 * the plan's protection group type and recovery-site state through the property collector and
 * picks a mode. It then asks the recovery manager to create the viewport, waits for that creation
 * task, and reads the viewport's total row count. A RecoveryViewportData is filled in step by step
 * along this chain and is the task's final value.
 */
package com.vmware.srm.client.plans.steps;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.TaskMonitor;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.plans.providers.RecoverySitePlanStateInfoProvider;
import com.vmware.srm.client.plans.steps.data.RecoveryViewportData;
import com.vmware.srm.client.plans.steps.data.ViewportRequestData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.ProtectionGroupType;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.RecoveryState;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport.Mode;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(ViewportRequestData.class)
public class ViewportDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(ViewportDataHandler.class);

   @Override
   public Promise<MoRefData> handle(final DrData input, final SrmRequestContext context) {

      // The viewport work runs inside the promise given to TaskUtil.toManagedTask, so this method
      // returns at once with only the managed task's reference; the viewport data comes out of
      // that task, not this response.
      ManagedObjectReference mtRef = TaskUtil.toManagedTask(() -> {
         SrmServersView view = (SrmServersView) context.view();
         Promise<DrData> resultPromise = createViewportData(view, (ViewportRequestData) input);

         return ExceptionUtil.checkNotAuthenticated(resultPromise);
      });

      return Promises.resolve(new MoRefData(mtRef));
   }

   private Promise<DrData> createViewportData(SrmServersView serversView, ViewportRequestData requestData) {

      // A missing plan reference fails at once with an IllegalArgumentException, before any remote
      // call.
      Validate.notNull(requestData.getPlanRef(), "planRef");

      LOGGER.trace("Creating viewport for [{}] with mode [{}]. Old viewport is [{}]",
         requestData.getPlanRef(), requestData.getMode(),
         requestData.getViewportRef());
      if (requestData.getViewportRef() != null) {
         // The old viewport is destroyed without waiting: creation of the new one proceeds
         // alongside it, and a failed destroy is only logged and never fails the request.
         destroyRecoveryViewport(serversView, requestData.getViewportRef())
            .onSuccess(unused -> LOGGER.trace("Successfully destroyed old viewport [{}]",
               requestData.getViewportRef()))
            .onError(error -> LOGGER.error("Failed to destroy old recovery viewport [{}]: ",
               requestData.getViewportRef(), error));
      }

      // retrieve plan's state and protection group type.
      FilterSpec filterSpec = PCUtil.createFilterSpec(
         createObjectSpecs(requestData.getPlanRef()),
         createPropertySpecs());

      // One property-collector query fetches both the protection group type and the properties
      // RecoverySitePlanStateInfoProvider needs, so both values come from the same read.
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(serversView,
         new FilterSpec[] { filterSpec });

      return pcResultPromise.thenCompose(pcResult -> RecoverySitePlanStateInfoProvider
         .createResult(requestData.getPlanRef(), pcResult, true, serversView)
         .thenCompose(planStateInfo -> {
            // The viewport is created on the plan reference resolved for the recovery site, which
            // can differ from the requested plan; the group type below is still read from the
            // requested plan.
            MoRefData recoveryLocalPlanRef = new MoRefData(planStateInfo.plan);
            // A missing stateInfo is treated the same as a missing state.
            RecoveryState planState = planStateInfo.stateInfo != null ?
               planStateInfo.stateInfo.state : null;

            Mode mode = requestData.getMode();

            ProtectionGroupType groupType = pcResult.getProperty(requestData.getPlanRef(),
               RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE);

            // Without a state the task is rejected with the SRM-not-found exception instead of
            // creating a viewport.
            if (planState == null) {
               LOGGER.error("Recovery site's plan state was not found, recovery SRM server is down.");
               return Promises.reject(ExceptionUtil.getSrmNotFoundException());
            }
            // An explicit mode from the client wins; otherwise PlanUtil picks one from the current
            // plan state.
            if (mode == null) {
               mode = PlanUtil.getRecoveryStepsMode(planState);
            }

            // The mode-switch flag is derived from the plan state whether the mode was given by
            // the client or defaulted.
            return createRecoveryViewport(serversView,
               recoveryLocalPlanRef, mode,
               PlanUtil.isChangingModeEnabled(planState), groupType);
         })
      );
   }

   /**
    * Selects only the plan object itself, so the filter collects properties of that one object.
    */
   private ObjectSpec[] createObjectSpecs(final ManagedObjectReference moRef) {
      ObjectSpec spec = new ObjectSpecBuilder(moRef).build();
      return new ObjectSpec[] { spec };
   }

   /**
    * Combines this handler's group-type property with the spec RecoverySitePlanStateInfoProvider
    * requires; createResult and the group-type lookup both read the resulting PcResult.
    */
   private PropertySpec[] createPropertySpecs() {

      List<PropertySpec> result = new ArrayList<>();

      result.add(
         PCUtil.createPropertySpec(
            "DrRecoveryRecoveryPlan",
            new String[]{
               RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE
            }));
      result.add(RecoverySitePlanStateInfoProvider.getPropertySpec());

      return result.toArray(new PropertySpec[0]);
   }

   /**
    * Fills a RecoveryViewportData in stages. Plan, mode, mode-switch flag and group type are set
    * first, so a null mode can return them without any server call. Otherwise the viewport
    * reference and then the total row count are added as each remote step completes, and this same
    * object is the resolved value.
    */
   private Promise<DrData> createRecoveryViewport(SrmServersView serversView, MoRefData planRef,
                                                  Mode mode,
                                                  Boolean isChangingModeEnabled,
                                                  ProtectionGroupType groupType) {

      RecoveryViewportData viewportData = new RecoveryViewportData();

      viewportData.setRecoveryViewportPlanRef(planRef);
      viewportData.setMode(mode);
      viewportData.setChangingModeEnabled(isChangingModeEnabled);
      viewportData.setGroupType(groupType);

      // Without a mode no viewport is created
      if (viewportData.getMode() == null) {
         return Promises.resolve(viewportData);
      }

      // The SRM server is chosen by the plan reference's server GUID, so the viewport is created
      // on the server that owns that plan.
      Promise<SrmServer> srmPromise = serversView.getSrmBy(planRef.getServerGuid());
      return srmPromise.<DrData>thenCompose(srm -> {
            SrmService srmService = srm.service();

            Promise<ServiceInstanceContent> contentPromise = srmService.getContent();
            return contentPromise.thenCompose(content -> {
                  RecoveryManager recoveryManager = srmService.createStub(content.getRecoveryManager());

                  // Create
                  FuturePromise<ManagedObjectReference> getTaskRef = new FuturePromise<>();
                  // createRecoveryViewport answers with a task reference, not a viewport;
                  // getCreatedViewportRef turns that task into the viewport reference.
                  recoveryManager.createRecoveryViewport(planRef, viewportData.getMode(), getTaskRef);

                  return getTaskRef
                        .thenCompose(taskRef -> getCreatedViewportRef(srmService, taskRef))
                        // Get total length
                        .thenCompose(viewportRef -> {
                           viewportData.setRecoveryViewport(viewportRef);
                           return getTotalRowCount(srmService, viewportRef);
                        })
                        .thenApply(totalRowCount -> {
                           viewportData.setTotalLength(totalRowCount);
                           LOGGER.trace("Created viewport for recovery plan [{}]:\n{}", planRef, viewportData);
                           return viewportData;
                        });
               }
            );
         }
      );
   }

   /**
    * Resolves when the viewport stub's destroy call completes; the server is found from the
    * viewport reference's own GUID, which need not match the plan's server.
    */
   private Promise<Void> destroyRecoveryViewport(SrmServersView serversView, ManagedObjectReference viewportRef) {
      LOGGER.trace("Destroying old viewport [{}]", viewportRef);
      return serversView.getSrmBy(viewportRef.getServerGuid())
         .<Void>thenCompose(srm -> {
            SrmService srmService = srm.service();

            RecoveryViewport viewport = srmService.createStub(viewportRef);
            FuturePromise<Void> destroyPromise = new FuturePromise<>();
            viewport.destroy(destroyPromise);
            return destroyPromise;
         });
   }

   /**
    * monitor.start yields a promise of the creation task's ManagedObjectReference result, which is
    * wrapped as the new viewport's MoRefData.
    */
   private Promise<MoRefData> getCreatedViewportRef(SrmService srmService, ManagedObjectReference taskRef) {
      Task task = srmService.createStub(taskRef);
      TaskMonitor<ManagedObjectReference> monitor =
            new TaskMonitor<>(task);
      Promise<ManagedObjectReference> viewportPromise = monitor.start();
      return viewportPromise.thenApply(MoRefData::new);
   }

   /**
    * Asks the viewport stub for its row count asynchronously; the count becomes the data's
    * totalLength.
    */
   private Promise<Integer> getTotalRowCount(SrmService srmService, ManagedObjectReference viewportRef) {
      RecoveryViewport viewport = srmService.createStub(viewportRef);
      FuturePromise<Integer> totalRowCount = new FuturePromise<>();
      viewport.getTotalRowCount(totalRowCount);
      return totalRowCount;
   }
}
