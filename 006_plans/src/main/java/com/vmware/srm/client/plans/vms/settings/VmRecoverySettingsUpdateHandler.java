/*
 * Turns one VM's recovery-settings request into an update of the plan's settings repository on the
 * server named by the plan reference. handle validates the request, fetches the repository
 * asynchronously, then builds a single VmSettingsMapping through buildPlanVmSettingMapping. That
 * method calls buildVmRecoverySettings, which uses createCallouts and setNetworkInfos to translate
 * the UI data types into binding types. The update call completes a FuturePromise with a task
 * reference, which is wrapped as MoRefData for the caller. Requests share nothing but the logger.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.vms.settings.data.CalloutData;
import com.vmware.srm.client.plans.vms.settings.data.IpSettings;
import com.vmware.srm.client.plans.vms.settings.data.NicSettings;
import com.vmware.srm.client.plans.vms.settings.data.RecoverySettingsSpecData;
import com.vmware.srm.client.plans.vms.settings.data.StartupAction;
import com.vmware.srm.client.plans.vms.settings.providers.NicInfoProvider;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.Callout;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;
import com.vmware.vim.binding.dr.recovery.VmRecoverySettings;
import com.vmware.vim.binding.dr.vimext.NicInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update Vm recovery settings
 */
@DrInputType(RecoverySettingsSpecData.class)
public class VmRecoverySettingsUpdateHandler implements SrmRequestHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VmRecoverySettingsUpdateHandler.class);

    @Override
    public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
        RecoverySettingsSpecData settings = (RecoverySettingsSpecData) input;
        // Both values are needed later: the VM id becomes the mapping key and the plan reference
        // selects the server. Validate.notNull throws IllegalArgumentException when either is
        // null.
        Validate.notNull(settings.getProtectedVmId());
        Validate.notNull(settings.getPlanRef());
        SrmServersView view = (SrmServersView) context.view();
        LOGGER.trace("Modify vm recovery settings for protectedVm {}.", settings.getProtectedVmId());
        MoRefData planRef = settings.getPlanRef();
        // The repository is looked up on the server identified by the plan reference's server
        // guid.
        Promise<RecoverySettingsRepository> repositoryPromise = PlanUtil.getRecoverySettingsRepository(view,
                planRef.getServerGuid());
        return repositoryPromise.thenCompose(recoverySettingsRepository -> {
            RecoverySettingsRepository.VmSettingsMapping vmSettingMapping = buildPlanVmSettingMapping(settings);
            // The update call reports its result through this promise instead of a return value;
            // thenApply then wraps the returned task reference as MoRefData.
            FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise<>();
            // Only one VM is sent per call, wrapped in a one-element mapping array.
            recoverySettingsRepository.updatePlanRecoverySettings(planRef, new VmSettingsMapping[] { vmSettingMapping },
                    taskPromise);
            return taskPromise.thenApply(MoRefData::new);
        });
    }

    /**
     * Keys the mapping by the protected VM id checked in handle.
     */
    private VmSettingsMapping buildPlanVmSettingMapping(RecoverySettingsSpecData settings) {
        VmSettingsMapping vmSettingMapping = new VmSettingsMapping();
        vmSettingMapping.key = settings.getProtectedVmId();
        vmSettingMapping.settings = buildVmRecoverySettings(settings);
        return vmSettingMapping;
    }

    /**
     * Copies the request field by field into the binding object, passing the change version
     * through unchanged. Time values are read through the retrieve...InSeconds helpers, so the
     * binding receives seconds.
     */
    private VmRecoverySettings buildVmRecoverySettings(RecoverySettingsSpecData settings) {
        VmRecoverySettings result = new VmRecoverySettings();
        result.changeVersion = settings.getChangeVersion();
        result.status = settings.getStatus();
        result.recoveryPriority = PriorityGroup.getIntValue(settings.getPriorityGroup());
        // The binding stores the inverse of the UI flag, so shutdownGuest true gives
        // skipGuestShutdown false. The power-off timeout is only assigned when the guest is shut
        // down; otherwise it keeps the binding's default.
        result.skipGuestShutdown = !settings.getShutdownActionSettings().getShutdownGuest();
        if (!result.skipGuestShutdown) {
            result.powerOffTimeout = settings.getShutdownActionSettings().retrieveTimeoutInSeconds();
        }
        // Null callout arrays become empty arrays, so both callout fields end up non-null.
        result.prePowerOnCallouts = createCallouts(settings.getPrePowerOnSteps());
        result.postPowerOnCallouts = createCallouts(settings.getPostPowerOnSteps());
        result.localFaultToleranceState = settings.getLocalFaultToleranceState();
        result.remoteFaultToleranceState = settings.getRemoteFaultToleranceState();
        result.finalPowerState = StartupAction.convertToVmFinalPowerState(settings.getStartupAction());
        result.powerOnTimeout = settings.getStartupActionSettings().retrievePowerOnTimeoutInSeconds();
        result.powerOnDelay = settings.getStartupActionSettings().retrieveAdditionalDelayInSeconds();
        // Must run before the next line. setNetworkInfos also writes customizeIpSettings from the
        // NIC counts, and the next assignment replaces that value with the request's own flag.
        setNetworkInfos(result, settings);
        result.customizeIpSettings = settings.getCustomizeIpSettings();
        result.useIPSubnetMapping = settings.getUseIPSubnetMapping();
        // Only dependent VMs marked selected are sent, as their identity strings. For example,
        // three entries with only the second selected produce a one-element id array.
        List<String> dependentVmsList = settings.getDependentVms().stream()
                                                               .filter(dependentVm -> dependentVm.isSelected())
                                                               .map(dependentVm -> dependentVm.getVmIdentity())
                                                               .collect(Collectors.toList());
        result.dependentVmIds = dependentVmsList.toArray(new String[dependentVmsList.size()]);
        result.allowMigration = settings.getAllowMigration();
        return result;
    }

    /**
     * Builds one Callout per entry with CalloutData.transformToCallout and keeps the input order;
     * an empty input gives an empty output.
     */
    private Callout[] createCallouts(final CalloutData[] callouts) {
        if (callouts == null) {
            return new Callout[0];
        }

        final Callout[] result = new Callout[callouts.length];
        for (int i = 0; i < callouts.length; ++i) {
            result[i] = callouts[i].transformToCallout();
        }

        return result;
    }

    /**
     * Splits the active primary and secondary IP settings of each NIC between the local and remote
     * lists. With null NIC settings it returns before touching either network field. With
     * customizeIpSettings false, both fields become empty arrays.
     */
    private void setNetworkInfos(VmRecoverySettings vmRecoverySettings, RecoverySettingsSpecData settings) {
        if (settings.getNicSettings() == null) {
            return;
        }

        List<NicInfo> localNetworkInfos = new ArrayList<>();
        List<NicInfo> remoteNetworkInfos = new ArrayList<>();
        if (settings.getCustomizeIpSettings()) {
            for (NicSettings nicSetting : settings.getNicSettings()) {
                IpSettings primary = nicSetting.getPrimaryIpSettings();
                if (primary != null && NicInfoProvider.isActive(primary)) {
                    NicInfo primaryIpSettingsNicInfo = NicInfoProvider.createNicInfo(primary, nicSetting.getDeviceId());
                    // A primary entry on a recovery-site-local NIC goes to the remote list; other
                    // primaries go to the local list.
                    if (nicSetting.getIsRecoverySiteLocal()) {
                        remoteNetworkInfos.add(primaryIpSettingsNicInfo);
                    } else {
                        localNetworkInfos.add(primaryIpSettingsNicInfo);
                    }
                }
                IpSettings secondary = nicSetting.getSecondaryIpSettings();
                if (secondary != null && NicInfoProvider.isActive(secondary)) {
                    NicInfo seconaryIpSettingsNicInfo = NicInfoProvider.createNicInfo(secondary,
                                                                                      nicSetting.getDeviceId());
                    // Secondary entries are routed the opposite way from primaries, so
                    // recovery-site-local NICs go to the local list.
                    if (nicSetting.getIsRecoverySiteLocal()) {
                        localNetworkInfos.add(seconaryIpSettingsNicInfo);
                    } else {
                        remoteNetworkInfos.add(seconaryIpSettingsNicInfo);
                    }
                }
            }
        }
        NicInfo[] local = new NicInfo[localNetworkInfos.size()];
        vmRecoverySettings.localNetworkInfo = localNetworkInfos.toArray(local);

        NicInfo[] remote = new NicInfo[remoteNetworkInfos.size()];
        vmRecoverySettings.remoteNetworkInfo = remoteNetworkInfos.toArray(remote);

        // True when at least one NIC info was kept. For example, one active primary on a
        // recovery-site-local NIC gives remote length 1 and local length 0, so the flag is true.
        // The caller's later assignment overrides this value.
        vmRecoverySettings.customizeIpSettings = local.length + remote.length > 0;
    }
}
