/*
 * Builds the recovery settings of one protected VM within one recovery plan, as shown in the
 * plan's VM settings view. handle fetches the plan's protection group type and state together with
 * the recovery settings repository, then picks one of two branches: the vmGroup branch or the
 * other (Sppg) branch. Each branch fills a shared PlanVmSettingsInfo with the VM's name,
 * reference, identity and migration flags, and builds a matching dependent-VM retriever. Both
 * branches then call retrieveSettings, which loads the VM's stored settings and merges three
 * independently fetched parts into one spec through consumers. Finally it adds the VMware Tools
 * status and wraps everything in a RecoverySettingsData.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.vms.settings.data.CalloutData;
import com.vmware.srm.client.plans.vms.settings.data.CalloutStepType;
import com.vmware.srm.client.plans.vms.settings.data.DependentVm;
import com.vmware.srm.client.plans.vms.settings.data.NicSettings;
import com.vmware.srm.client.plans.vms.settings.data.RecoverySettingsData;
import com.vmware.srm.client.plans.vms.settings.data.RecoverySettingsSpecData;
import com.vmware.srm.client.plans.vms.settings.data.ShutdownActionSettings;
import com.vmware.srm.client.plans.vms.settings.data.StartupAction;
import com.vmware.srm.client.plans.vms.settings.data.StartupActionSettings;
import com.vmware.srm.client.plans.vms.settings.data.VmSettingsRequestData;
import com.vmware.srm.client.plans.vms.settings.data.VmToolsStatus;
import com.vmware.srm.client.plans.vms.settings.providers.IpSettingsProvider;
import com.vmware.srm.client.plans.vms.util.PlanVmInfo;
import com.vmware.srm.client.plans.vms.util.RecoveryPlanVmsData;
import com.vmware.srm.client.plans.vms.util.SppgVmsUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.OptionManager;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.recovery.Callout;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.VmRecoverySettings;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves vm recovery settings data for current plan
 */
@DrInputType(VmSettingsRequestData.class)
public class VmRecoverySettingsDataHandler implements SrmRequestHandler {
   /**
    * Mutable holder passed through the promise stages of one request. The constructor sets the
    * plan fields, a branch method fills the VM fields, and retrieveSettings and the consumers read
    * them afterwards. Because a stage reads what an earlier stage wrote, the thenCompose chaining
    * order has to be kept.
    */
   private static class PlanVmSettingsInfo {
      public MoRefData planRef;
      public MoRefData protectedVmRef;
      public String vmName;
      public String vmIdentity; // DrVmIdentity string
      public ManagedObjectReference vmRef;
      public RecoveryPlan.StateInfo planState;
      public boolean isTemplate;
      public boolean migrationSupported;
      /**
       * Set to true for every non-vmGroup plan. For vmGroup plans it is true only when both sides'
       * provider details report a non-null migrationSupported.
       */
      public boolean isVMotionPg;

      /**
       * isTemplate and migrationSupported start as false, so they stay false when a branch finds
       * no data for them. The VM fields start as null.
       */
      public PlanVmSettingsInfo(MoRefData planRef, MoRefData protectedVmRef, RecoveryPlan.StateInfo planState) {
         this.planRef = planRef;
         this.protectedVmRef = protectedVmRef;
         this.planState = planState;
         this.isTemplate = false;
         this.migrationSupported = false;
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(VmRecoverySettingsDataHandler.class);

   /**
    * Validate.notNull throws IllegalArgumentException when either reference is missing, so no
    * remote call is made for an incomplete request.
    */
   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      VmSettingsRequestData settingsRequestData = (VmSettingsRequestData) input;
      Validate.notNull(settingsRequestData.getPlanRef());
      Validate.notNull(settingsRequestData.getProtectedVmRef());
      SrmServersView view = (SrmServersView) context.view();
      MoRefData protectedVmRef = settingsRequestData.getProtectedVmRef();
      MoRefData planRef = settingsRequestData.getPlanRef();
      LOGGER.trace("Getting  recovery settings for [{}] in plan [{}]", protectedVmRef, planRef);
      // The plan property fetch and the repository lookup start together. thenCombineCompose waits
      // for both and flattens the promise returned by the chosen branch.
      Promise<PcResult> planResultPromise = PCUtil.retrieveProperties(view, planRef,
            new String[]{RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE, RECOVERY_PLAN.INFO_.STATE_INFO});
      Promise<RecoverySettingsRepository> rsrPromise = PlanUtil.getRecoverySettingsRepository(view, planRef.getServerGuid());
      return planResultPromise.thenCombineCompose(rsrPromise, (planResult, recoverySettingsRepository) -> {
         RecoveryPlan.ProtectionGroupType groupType = planResult.getProperty(planRef, RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE);
         RecoveryPlan.StateInfo stateInfo = planResult.getProperty(planRef, RECOVERY_PLAN.INFO_.STATE_INFO);
         PlanVmSettingsInfo settingsInfo = new PlanVmSettingsInfo(planRef, protectedVmRef, stateInfo);
         IpSettingsProvider ipSettingsProvider = new IpSettingsProvider(context);
         // Only an exact vmGroup type takes the first branch. A null or any other type goes to the
         // Sppg branch.
         if (RecoveryPlan.ProtectionGroupType.vmGroup.equals(groupType)) {
            return retrieveVmpgSettings(view, settingsInfo, recoverySettingsRepository, ipSettingsProvider);
         } else {
            // Set before retrieval. Nothing in the Sppg branch resets it, so every VM in such a
            // plan is reported as a vMotion group VM.
            settingsInfo.isVMotionPg = true;
            return retrieveSppgSettings(view, settingsInfo, recoverySettingsRepository, stateInfo, ipSettingsProvider);
         }
      });
   }

   /**
    * Reads the protected VM's own properties, derives the migration flags, then delegates with
    * manual IP customization always enabled.
    */
   private Promise<RecoverySettingsData> retrieveVmpgSettings(SrmServersView view,
         PlanVmSettingsInfo settingsInfo, RecoverySettingsRepository recoverySettingsRepository,
         IpSettingsProvider ipSettingsProvider) {
      // Some names are string literals rather than constants. They must match the property paths
      // the property collector expects on a protected VM, or the lookups below return nothing.
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, settingsInfo.protectedVmRef,
            new String[]{PROTECTED_VM.VM_INFO_.NAME, PROTECTED_VM.VM_INFO_.VM, "drVmIdentity",
            PROTECTED_VM.PRODUCTION_VM_INFO_.TEMPLATE, "providerDetails",
            PROTECTED_VM.PEER_.PROVIDER_DETAILS, "state"});
      return pcResultPromise.thenCompose(pcResult -> {
         settingsInfo.vmName = pcResult.getProperty(settingsInfo.protectedVmRef, PROTECTED_VM.VM_INFO_.NAME);
         settingsInfo.vmRef = pcResult.getProperty(settingsInfo.protectedVmRef, PROTECTED_VM.VM_INFO_.VM);
         settingsInfo.vmIdentity = pcResult.getProperty(settingsInfo.protectedVmRef, "drVmIdentity");
         settingsInfo.isTemplate = pcResult.getProperty(settingsInfo.protectedVmRef, PROTECTED_VM.PRODUCTION_VM_INFO_.TEMPLATE);
         ProtectedVm.State vmState = pcResult.getProperty(settingsInfo.protectedVmRef, "state");
         ProtectedVm.ReplicationProviderVmDetails vmProviderDetails = pcResult.getProperty(settingsInfo.protectedVmRef,
               "providerDetails");
         ProtectedVm.ReplicationProviderVmDetails peerVmProviderDetails = pcResult.getProperty(settingsInfo.protectedVmRef,
               PROTECTED_VM.PEER_.PROVIDER_DETAILS);
         // When either side's provider details are missing, isVMotionPg and migrationSupported
         // keep their defaults of false.
         if (vmProviderDetails != null && peerVmProviderDetails != null) {
            settingsInfo.isVMotionPg = (vmProviderDetails.migrationSupported != null && peerVmProviderDetails.migrationSupported != null);
            // The migrationSupported value is taken from whichever side currently acts as the
            // protected site, judged by the VM's state. For example, if both details exist and the
            // VM is in a protected-site state, only vmProviderDetails.migrationSupported counts.
            Boolean protectedSiteMigrationSupported = ProtectionGroupUtil.isProtectedVmInProtectedSiteState(vmState) ?
                  vmProviderDetails.migrationSupported : peerVmProviderDetails.migrationSupported;
            // isVMotionPg being true implies that both Booleans are non-null. This makes the
            // short-circuiting && safe to unbox; when it is false, the chosen Boolean is never
            // evaluated.
            settingsInfo.migrationSupported = settingsInfo.isVMotionPg && protectedSiteMigrationSupported;
         }
         DependentVmsDataRetriever dependentVmsRetriever = new DependentVmsVmpgDataRetriever(view, recoverySettingsRepository, settingsInfo.planRef);
         // manual IP customization enabled for VMPG
         return retrieveSettings(view, settingsInfo, recoverySettingsRepository, ipSettingsProvider, dependentVmsRetriever, true);
      });
   }

   private Promise<RecoverySettingsData> retrieveSppgSettings(SrmServersView view,
         PlanVmSettingsInfo settingsInfo, RecoverySettingsRepository recoverySettingsRepository,
         RecoveryPlan.StateInfo stateInfo, IpSettingsProvider ipSettingsProvider) {
      // The plan VM data and the connectivity check run in parallel and are combined once both
      // resolve.
      Promise<RecoveryPlanVmsData> spPlanVmsDataPromise = SppgVmsUtil.getRecoveryPlanVmsDataForSPPlan(settingsInfo.planRef, view);
      Promise<Boolean> isConnectedPromise = isConnectedToProtectedSite(view, settingsInfo.planRef, stateInfo);
      return spPlanVmsDataPromise.thenCombineCompose(isConnectedPromise,
            (spPlanVmsData, isConnectedToProtectedSite) -> {
         ManagedObjectReference vmMoRef = settingsInfo.protectedVmRef;
         // A request may name the VM by a DrVmIdentity reference instead of a protected VM
         // reference. It is mapped to the protected VM through the plan data, and protectedVmRef
         // is replaced so that the IP settings lookup later uses the real protected VM.
         if ("DrVmIdentity".equals(vmMoRef.getType())) {
            vmMoRef = spPlanVmsData.vmIdentityToPvm.get(vmMoRef.getValue());
            settingsInfo.protectedVmRef = new MoRefData(vmMoRef);
         }
         // If the VM is not in the plan data, its name, reference and identity stay null.
         // migrationSupported stays false.
         PlanVmInfo planVmInfo = spPlanVmsData.vmRefToVmInfo.get(vmMoRef);
         if (planVmInfo != null) {
            settingsInfo.vmName = planVmInfo.vmName;
            settingsInfo.vmRef = planVmInfo.vmRef;
            settingsInfo.vmIdentity = planVmInfo.vmIdentity;
            settingsInfo.migrationSupported = planVmInfo.migrationSupported;
         }
         DependentVmsDataRetriever dependentVmsRetriever = new DependentVmsSppgDataRetriever(
               view, recoverySettingsRepository, settingsInfo.planRef, spPlanVmsData);
         // manual IP customization enabled only when connected to the protected site
         return retrieveSettings(view, settingsInfo, recoverySettingsRepository, ipSettingsProvider, dependentVmsRetriever, isConnectedToProtectedSite);
      });
   }

   /**
    * Runs the steps in sequence. The stored settings must load first because every spec part reads
    * them. The tools status is fetched only after the spec resolves. manualIpCustomizationEnabled
    * is both passed into the IP settings retrieval and reported on the result.
    */
   private Promise<RecoverySettingsData> retrieveSettings(SrmServersView view, PlanVmSettingsInfo settingsInfo,
         RecoverySettingsRepository recoverySettingsRepository, IpSettingsProvider ipSettingsProvider,
         DependentVmsDataRetriever dependentVmsRetriever, boolean manualIpCustomizationEnabled) {
      Promise<VmRecoverySettings> settingsPromise = PlanUtil.retrieveVmSettings(settingsInfo.vmIdentity, recoverySettingsRepository);
      return settingsPromise.thenCompose(settings -> {
         Promise<RecoverySettingsSpecData> settingsSpecPromise = retrieveSettingsSpec(settings, view, settingsInfo,
               ipSettingsProvider, dependentVmsRetriever, manualIpCustomizationEnabled);
         return settingsSpecPromise.thenCompose(settingsSpec ->
            getVmToolsStatus(view, settingsInfo.vmRef).thenApply(vmToolsStatus -> {
               RecoverySettingsData resultData = new RecoverySettingsData();
               resultData.setVmName(settingsInfo.vmName);
               resultData.setRecoverySettingsSpec(settingsSpec);
               resultData.setManualIpCustomizationEnabled(manualIpCustomizationEnabled);
               resultData.setVmToolsStatus(vmToolsStatus);
               LOGGER.trace("Returning recovery settings info for [{}] in plan [{}]",
                     settingsInfo.vmIdentity, settingsInfo.planRef);
               return resultData;
         }));
      });
   }

   private Promise<RecoverySettingsSpecData> retrieveSettingsSpec(VmRecoverySettings settings,
         SrmServersView view, PlanVmSettingsInfo settingsInfo,
         IpSettingsProvider ipSettingsProvider, DependentVmsDataRetriever dependentVmsRetriever,
         boolean manualIpCustomizationEnabled) {
      // All three consumer promises start at once. None of them touches the spec until the reduce
      // below applies them.
      Promise<Consumer<RecoverySettingsSpecData>> settingsConsumerPromise = getBaseSettingsConsumer(view, settingsInfo.vmIdentity, settings, settingsInfo);
      Promise<Consumer<RecoverySettingsSpecData>> ipSettingsConsumerPromise = getIpSettingsConsumer(settings, settingsInfo.protectedVmRef, settingsInfo.planRef, settingsInfo.planState, manualIpCustomizationEnabled, ipSettingsProvider);
      Promise<Consumer<RecoverySettingsSpecData>> dependentVmsConsumerPromise = getDependentVmsConsumer(dependentVmsRetriever, settings, settingsInfo.vmIdentity);

      // Each consumer writes a different set of spec fields: base fields, NIC settings, or the
      // plan and dependent VM lists. The order in which the stream applies them therefore does not
      // change the result.
      Stream<Consumer<RecoverySettingsSpecData>> settingsStream = Streams.from(
            settingsConsumerPromise, ipSettingsConsumerPromise, dependentVmsConsumerPromise);
      RecoverySettingsSpecData spec = new RecoverySettingsSpecData();
      // The reducer mutates and returns the same spec instance, so the resolved value is that one
      // fully populated spec.
      return settingsStream.reduce(spec, (data, consumer) -> {
         consumer.accept(data);
         return data;
      });
   }

   /**
    * Waits for the server's advanced options, then returns a consumer that copies the stored
    * settings into the spec. The option values are used as defaults for the timeouts and delays.
    */
   private Promise<Consumer<RecoverySettingsSpecData>> getBaseSettingsConsumer(SrmServersView view, String vmIdentity,
         VmRecoverySettings settings, PlanVmSettingsInfo settingsInfo) {
      Promise<Map<String, Object>> advancedSettingsPromise = getAdvancedSettings(view, settingsInfo.planRef.getServerGuid());
      return advancedSettingsPromise.thenApply(advancedSettings -> (spec) -> {
         // Lookups go through a case-insensitive map. A missing option yields a null default, and
         // a non-Integer value would fail the cast with ClassCastException when the consumer runs.
         Integer defaultPowerOnTimeout = (Integer) advancedSettings.get("recovery.powerOnTimeout");
         Integer defaultPowerOnDelay = (Integer) advancedSettings.get("recovery.powerOnDelay");
         Integer defaultPowerOffTimeout = (Integer) advancedSettings.get("recovery.powerOffTimeout");
         spec.setProtectedVmId(vmIdentity);
         spec.setChangeVersion(settings.changeVersion);
         spec.setPlanRef(settingsInfo.planRef);
         spec.setStatus(settings.status);
         spec.setTemplateVm(settingsInfo.isTemplate);
         // The numeric recoveryPriority is converted to a PriorityGroup. Each action-settings
         // object receives both the VM's own value and the server default, so both can be shown.
         spec.setPriorityGroup(PriorityGroup.getPriorityGroup(settings.recoveryPriority));
         spec.setShutdownActionSettings(
               new ShutdownActionSettings(settings.skipGuestShutdown, settings.powerOffTimeout, defaultPowerOffTimeout));
         // Pre- and post-power-on callouts are kept as separate arrays, each tagged with its step
         // type.
         spec.setPrePowerOnSteps(createCalloutDataArray(settings.prePowerOnCallouts, CalloutStepType.PrePowerOn));
         spec.setPostPowerOnSteps(createCalloutDataArray(settings.postPowerOnCallouts, CalloutStepType.PostPowerOn));
         spec.setLocalFaultToleranceState(settings.localFaultToleranceState);
         spec.setRemoteFaultToleranceState(settings.remoteFaultToleranceState);
         spec.setStartupAction(StartupAction.convertToStartupAction(settings.finalPowerState));
         spec.setStartupActionSettings(
               new StartupActionSettings(settings.powerOnTimeout, settings.powerOnDelay, defaultPowerOnTimeout, defaultPowerOnDelay));
         spec.setCustomizeIpSettings(settings.customizeIpSettings);
         spec.setUseIPSubnetMapping(settings.useIPSubnetMapping);
         spec.setAllowMigration(settings.allowMigration);
         spec.setMigrationSupported(settingsInfo.migrationSupported);
         spec.setVMotionPgVm(settingsInfo.isVMotionPg);
      });
   }

   /**
    * Returns a consumer that only sets the NIC settings. All the IP logic, including how
    * manualIpCustomizationEnabled and the plan state are used, lives in IpSettingsProvider.
    */
   private Promise<Consumer<RecoverySettingsSpecData>> getIpSettingsConsumer(VmRecoverySettings settings,
         MoRefData protectedVmRef, MoRefData planRef, RecoveryPlan.StateInfo stateInfo, boolean manualIpCustomizationEnabled,
         IpSettingsProvider ipSettingsProvider) {
      Promise<NicSettings[]> nicSettingsPromise = ipSettingsProvider
            .getProtectedVmIPSettings(settings, protectedVmRef, planRef, stateInfo, manualIpCustomizationEnabled);

      return nicSettingsPromise.thenApply(nicSettings -> spec -> spec.setNicSettings(nicSettings));
   }

   /**
    * Both lists are requested concurrently from the same identity, priority and dependent IDs. The
    * branch-specific retriever decides how plan VMs and dependencies are resolved.
    */
   private Promise<Consumer<RecoverySettingsSpecData>> getDependentVmsConsumer(DependentVmsDataRetriever dependentVmsRetriever,
         VmRecoverySettings settings, String vmIdentity) {
      Promise<List<DependentVm>> planVmsPromise = dependentVmsRetriever.getAllPlanVms(vmIdentity,
            settings.recoveryPriority, settings.dependentVmIds);
      Promise<List<DependentVm>> dependentVmsPromise = dependentVmsRetriever.getDependentVms(vmIdentity,
            settings.recoveryPriority, settings.dependentVmIds);
      return planVmsPromise.thenCombine(dependentVmsPromise, (planVms, dependentVms) ->
            spec -> {
               spec.setPlanVms(planVms);
               spec.setDependentVms(dependentVms);
            });
   }

   /**
    * Chains four asynchronous steps: find the server by GUID, get its service content, build an
    * option manager stub, then read all settings into a map.
    */
   private Promise<Map<String, Object>> getAdvancedSettings(SrmServersView view, String serverGuid) {
      Promise<SrmServer> srmPromise = view.getSrmBy(serverGuid);
      return srmPromise.thenCompose(srm -> {
         SrmService srmService = srm.service();
         Promise<ServiceInstanceContent> contentPromise = srmService.getContent();
         return contentPromise.thenCompose(content -> {
            OptionManager optionManager = srmService.createStub(content.getOptionManager());
            // getSetting reports its result through a callback, so a FuturePromise adapts it into
            // the promise chain.
            FuturePromise<OptionValue[]> optionsPromise = new FuturePromise<>();
            optionManager.getSetting(optionsPromise);
            return optionsPromise.thenApply(optionValues -> {
               // The map uses case-insensitive keys, so "Recovery.PowerOnTimeout" is found by the
               // lookup of "recovery.powerOnTimeout". If two keys differ only in case, the later
               // one overwrites the earlier.
               Map<String, Object> optionsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
               // A null or empty option array yields an empty map, which gives null defaults
               // downstream.
               if (ArrayUtils.isNotEmpty(optionValues)) {
                  for (OptionValue optionValue : optionValues) {
                     optionsMap.put(optionValue.getKey(), optionValue.getValue());
                  }
               }
               return optionsMap;
            });
         });
      });
   }

   /**
    * A null callout array becomes an empty array, so the spec never holds null step lists.
    * Otherwise the callouts are wrapped one for one in their original order, for example 3
    * callouts give 3 CalloutData.
    */
   private CalloutData[] createCalloutDataArray(Callout[] callouts, CalloutStepType stepType) {
      if (callouts == null) {
         return new CalloutData[0];
      }
      CalloutData[] result = new CalloutData[callouts.length];
      for (int i = 0; i < callouts.length; i++) {
         result[i] = new CalloutData(callouts[i], stepType);
      }
      return result;
   }

   /**
    * Decides whether manual IP customization is allowed for the Sppg branch.
    */
   private Promise<Boolean> isConnectedToProtectedSite(SrmServersView view, MoRefData planRef,
         RecoveryPlan.StateInfo planState) {
      // If the recovery site is not local, the result is true without any remote check. Otherwise
      // all three of remote site connected, authenticated and remote vCenter connected must hold;
      // if any one is false, the result is false.
      if (!PlanUtil.isRecoverySiteLocal(planState.state)) {
         // plan managed at protected site, always enable customization
         return Promises.resolve(true);
      }
      Promise<SrmConnectedData> connectedDataPromise = ConnectivityUtil.getSrmConnectedData(planRef, view);
      Promise<Boolean> isRemoteVcConnectedPromise = ConnectivityUtil.isRemoteVcConnected(planRef, view);
      return connectedDataPromise.thenCombine(isRemoteVcConnectedPromise,
            (connectedData, isRemoteVcConnected) ->
               connectedData.isRemoteSiteConnected() && connectedData.isAuthenticated() && isRemoteVcConnected);
   }

   /**
    * The tools properties are read with tryGetProperty, so missing values arrive as null instead
    * of failing.
    */
   private Promise<VmToolsStatus> getVmToolsStatus(SrmServersView view, ManagedObjectReference vmRef) {
      return PCUtil.retrieveProperties(view, vmRef, new String[]{VIRTUAL_MACHINE.GUEST_.TOOLS_VERSION_STATUS,
            VIRTUAL_MACHINE.GUEST_.TOOLS_RUNNING_STATUS, VIRTUAL_MACHINE.RUNTIME_.TOOLS_INSTALLER_MOUNTED})
            .thenApply(pcResult -> {
               Boolean toolsInstallerMounted = pcResult.tryGetProperty(vmRef, VIRTUAL_MACHINE.RUNTIME_.TOOLS_INSTALLER_MOUNTED);
               String versionStatus = pcResult.tryGetProperty(vmRef, VIRTUAL_MACHINE.GUEST_.TOOLS_VERSION_STATUS);

               // Boolean.TRUE.equals treats a null mount flag as not mounted. With the installer
               // mounted, a guestToolsNotInstalled status means Installing; any other status,
               // including null, means Upgrading.
               if (Boolean.TRUE.equals(toolsInstallerMounted)) {
                  return GuestInfo.ToolsVersionStatus.guestToolsNotInstalled.name().equals(versionStatus) ?
                        VmToolsStatus.GuestToolsInstalling :
                        VmToolsStatus.GuestToolsUpgrading;
               }
               // With the installer not mounted, guestToolsNotInstalled gives NotInstalled. Any
               // other non-null status gives Installed, and a null status gives a null tools
               // status on the result.
               return GuestInfo.ToolsVersionStatus.guestToolsNotInstalled.name().equals(versionStatus) ?
                     VmToolsStatus.GuestToolsNotInstalled :
                     (versionStatus != null ? VmToolsStatus.GuestToolsInstalled : null);
      });
   }
}
