/*
 * Works out which VM-editing actions a recovery plan should offer: one "configureRecovery" flag
 * plus two power-on choices and five priority choices for the selected VMs. getActionsList joins
 * the plan's state and site connectivity into one base flag. getPowerAndPriorityAvailabilities
 * then reads the recovery settings of the selected VMs along one of three paths, chosen by the
 * type of the first reference. A PowerAndPriorityHelper created per request carries the base flag,
 * a template flag and the power state and priority shared by all selected VMs into buildResult.
 * handleImpl folds the merged stream into one DrDataList.
 */
package com.vmware.srm.client.plans.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.actions.SrmActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.vms.util.SppgVmsUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.VmRecoverySettings;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanProtectedVmActionsProvider extends SrmActionsRequestHandler {

   private static final Logger LOGGER =
         LoggerFactory.getLogger(PlanProtectedVmActionsProvider.class);

   @Override
   protected Promise<DrDataList<ActionAvailabilityData>> handleImpl(ActionsRequestData input,
         SrmRequestContext context) {

      // reduce starts from an empty list and appends each emitted availability entry to the same
      // list.
      return getActionsList(input, (SrmServersView) context.view())
            .thenCompose(actionsStream -> actionsStream.reduce(new DrDataList<>(), (
                  actions, action) -> {
               actions.add(action);
               return actions;
            }));
   }

   private Promise<Stream<ActionAvailabilityData>> getActionsList(ActionsRequestData input,
         SrmServersView view) {

      final MoRefData planMoRef = input.getContext();

      LOGGER.trace("Getting availability of action 'Modify VMs on recovery plan' for [{}]",
            planMoRef);

      Promise<SrmConnectedData> connectedDataPromise =
            ConnectivityUtil.getSrmConnectedData(planMoRef, view);

      Promise<RecoverySitePlanStateInfo> stateInfoPromise =
            PlanUtil.getRecoverySitePlanStateInfo(planMoRef, view, true);

      return stateInfoPromise.thenCombineCompose(connectedDataPromise,
            (planStateInfo, connectedData) -> {
               // Action is available only when the recovery site is local or the remote site is connected
               boolean actionAvailable = false;
               // A null stateInfo leaves the flag false. That flag gates every entry built later,
               // so in that case all eight actions come back disabled.
               if (planStateInfo.stateInfo != null && (planStateInfo.isRecoverySiteLocal
                     || connectedData.isRemoteSiteConnected())) {
                  actionAvailable = PlanUtil.isModifyVMsEnabledOnRecoveryPlan(planStateInfo.stateInfo);
               }
               Stream<ActionAvailabilityData> configureRecoveryAvailability =
                     getConfigureRecoveryAvailability(planMoRef, actionAvailable);
               // The secondary context carries the references of the VMs selected in the plan.
               Promise<Stream<ActionAvailabilityData>> powerAndPriorityAvailabilityPromise =
                     getPowerAndPriorityAvailabilities(planMoRef, actionAvailable, view,
                           input.getSecondaryContext());
               return powerAndPriorityAvailabilityPromise.thenApply(
                     availability -> configureRecoveryAvailability.merge(availability));
            });
   }

   private Stream<ActionAvailabilityData> getConfigureRecoveryAvailability(MoRefData planMoRef,
         boolean actionAvailable) {
      LOGGER.trace("Availability of action 'Modify VMs on recovery plan' is [{}] for [{}]",
            actionAvailable, planMoRef);
      return Streams.just(new ActionAvailabilityData("configureRecovery", actionAvailable));
   }

   private Promise<Stream<ActionAvailabilityData>> getPowerAndPriorityAvailabilities(
         MoRefData planMoRef, boolean actionAvailable, SrmServersView view,
         ManagedObjectReference[] vmMoRefs) {

      PowerAndPriorityHelper helper = new PowerAndPriorityHelper();
      helper.actionAvailable = actionAvailable;
      // With no settings to read, buildResult sees containsTemplate false and both common values
      // null. So all seven power and priority options are enabled when the base flag is true and
      // no VMs are selected, and all are disabled when the flag is false.
      if (!helper.actionAvailable || ArrayUtils.isEmpty(vmMoRefs)) {
         return Promises.resolve(buildResult(helper));
      }

      String guid = planMoRef.getServerGuid();

      // The path is chosen from the first element's type alone, so the whole array is handled as
      // that one kind.
      if (vmMoRefs[0].getType().equals("DrVmIdentity")) {
         // SPPG scenarios, vmMoRefs are drVmIdentities
         String[] vmIdentities =
               Arrays.stream(vmMoRefs).map(ManagedObjectReference::getValue).toArray(String[]::new);

         return PlanUtil.getRecoverySettingsRepository(view, guid)
               .thenCompose((settingsRepository) -> getVmSettings(vmIdentities, settingsRepository))
               .thenApply((vmSettings) -> processSppgSettings(helper, vmSettings));
      } else {
         // The HashSet drops duplicate references before any lookup.
         Set<ManagedObjectReference> vmRefs = new HashSet<>(Arrays.asList(vmMoRefs));

         if (vmMoRefs[0].getType().equals("VirtualMachine")) {
            // vmRefs are VM moRefs, their vmIdentities are looked up for the plan
            return SppgVmsUtil.getVmIdentitiesForSPPlan(planMoRef, vmRefs, view)
                  .thenCombineCompose(PlanUtil.getRecoverySettingsRepository(view, guid),
                        this::getVmSettings)
                  .thenApply((vmSettings) -> processSppgSettings(helper, vmSettings));

         } else {
            // vmRefs are protected VMs, their vmIdentities and template flags are read from
            // the property collector
            return PCUtil.retrieveProperties(view, vmRefs, new String[] {
                  "drVmIdentity",
                  PROTECTED_VM.PRODUCTION_VM_INFO_.TEMPLATE,
            })
                  .thenCombineCompose(PlanUtil.getRecoverySettingsRepository(view, guid),
                        (pcResult, settingsRepository) -> {
                           // Identities are collected in the set's iteration order. The settings
                           // that come back are not matched to individual VMs, because
                           // processCommonValues only compares values.
                           String[] vmIdentities = vmRefs.stream()
                                 .map((vmMoRef) -> (String) pcResult.getProperty(vmMoRef,
                                       "drVmIdentity"))
                                 .toArray(String[]::new);

                           return getVmSettings(vmIdentities, settingsRepository)
                                 .thenApply((vmSettings) -> processVmpgSettings(helper, vmRefs,
                                       pcResult, vmSettings));
                        });
         }
      }
   }

   /**
    * Adapts the callback-style repository call to a Promise: the FuturePromise is passed as the
    * callback and completes with the server's mappings.
    */
   private Promise<RecoverySettingsRepository.VmSettingsMapping[]> getVmSettings(
         String[] vmIdentities, RecoverySettingsRepository settingsRepository) {
      FuturePromise<RecoverySettingsRepository.VmSettingsMapping[]> vmSettingsFP =
            new FuturePromise<>();

      settingsRepository.retrieveRecoverySettingsByIdentity(vmIdentities, vmSettingsFP);
      return vmSettingsFP;
   }

   private Stream<ActionAvailabilityData> processVmpgSettings(PowerAndPriorityHelper helper,
         Set<ManagedObjectReference> vmMoRefs, PcResult pcResult,
         RecoverySettingsRepository.VmSettingsMapping[] vmSettings) {
      // Only the protected-VM path computes the template flag; both SPPG paths leave it false, so
      // their power options are never disabled because of templates.
      helper.containsTemplate = containsTemplate(vmMoRefs, pcResult);
      processCommonValues(vmSettings, helper);

      return buildResult(helper);
   }

   private Stream<ActionAvailabilityData> processSppgSettings(PowerAndPriorityHelper helper,
         RecoverySettingsRepository.VmSettingsMapping[] vmSettings) {
      processCommonValues(vmSettings, helper);

      return buildResult(helper);
   }

   /**
    * The property value is unboxed, so every VM in the set must report the template property.
    */
   private boolean containsTemplate(Set<ManagedObjectReference> vmMoRefs, PcResult pcResult) {
      return vmMoRefs.stream().anyMatch(vmMoRef -> (Boolean) pcResult.getProperty(vmMoRef,
            PROTECTED_VM.PRODUCTION_VM_INFO_.TEMPLATE));
   }

   /**
    * The first mapping seeds both common values, and any later mismatch resets that value to null
    * for good. For example, power states on, on, off give poweredOn, then poweredOn, then null. An
    * empty array leaves both values null.
    */
   private void processCommonValues(RecoverySettingsRepository.VmSettingsMapping[] vmSettings,
         PowerAndPriorityHelper helper) {
      for (int i = 0; i < vmSettings.length; i++) {
         VmRecoverySettings settings = vmSettings[i].getSettings();

         if (i == 0) {
            helper.commonPowerState = settings.getFinalPowerState();
            helper.commonPriority = PriorityGroup.getPriorityGroup(settings.getRecoveryPriority());
         } else {
            if (helper.commonPowerState != null
                  && settings.getFinalPowerState() != helper.commonPowerState) {
               helper.commonPowerState = null;
            }

            if (helper.commonPriority != null && PriorityGroup
                  .getPriorityGroup(settings.getRecoveryPriority()) != helper.commonPriority) {
               helper.commonPriority = null;
            }
         }
      }
   }

   /**
    * An option is disabled when it equals the value shared by every selected VM, and enabled when
    * values differ (common value null). For example, if all VMs are priority 3, then priority3 is
    * false and priority1, 2, 4 and 5 are true. Both power options are also disabled if any
    * selected VM is a template.
    */
   private Stream<ActionAvailabilityData> buildResult(PowerAndPriorityHelper helper) {

      DrDataList<ActionAvailabilityData> actionsList = new DrDataList<>();

      actionsList.add(new ActionAvailabilityData("powerOn",
            helper.actionAvailable && !helper.containsTemplate
                  && VirtualMachine.PowerState.poweredOn != helper.commonPowerState));

      actionsList.add(new ActionAvailabilityData("doNotPowerOn",
            helper.actionAvailable && !helper.containsTemplate
                  && VirtualMachine.PowerState.poweredOff != helper.commonPowerState));

      actionsList.add(new ActionAvailabilityData("priority1",
            helper.actionAvailable && PriorityGroup.p1 != helper.commonPriority));

      actionsList.add(new ActionAvailabilityData("priority2",
            helper.actionAvailable && PriorityGroup.p2 != helper.commonPriority));

      actionsList.add(new ActionAvailabilityData("priority3",
            helper.actionAvailable && PriorityGroup.p3 != helper.commonPriority));

      actionsList.add(new ActionAvailabilityData("priority4",
            helper.actionAvailable && PriorityGroup.p4 != helper.commonPriority));

      actionsList.add(new ActionAvailabilityData("priority5",
            helper.actionAvailable && PriorityGroup.p5 != helper.commonPriority));

      return Streams.from(actionsList);
   }

   /**
    * A mutable holder made fresh for each request, written by the processing steps and read once
    * by buildResult.
    */
   private class PowerAndPriorityHelper {
      boolean actionAvailable = false;
      boolean containsTemplate = false;
      VirtualMachine.PowerState commonPowerState;
      PriorityGroup commonPriority;
   }
}
