/*
 * Exposes one SRM recovery plan to orchestrator workflows as a scripting object, translating
 * between the plugin's own model types (RecoverySettings, Command, Prompt, VmIpCustomizationSpec)
 * and the drextapi bindings reached through stubs on the local SRM server. Most public methods
 * build a fresh plan stub from getSrmId(), make one read, write or start call on it, and rely on
 * the inherited server and session accessors rather than on fields of their own. Per-VM settings
 * follow a read-modify-write order: the current RecoverySettings are fetched, changed in memory,
 * then written back whole with setRecoverySettings. Workflow operations such as test, failover or
 * reprotect first read the plan state, and sometimes its location, and refuse with a runtime
 * exception when that combination does not allow the requested mode.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.impl.cis.CisSrmServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.util.Util;
import com.vmware.vim.binding.drextapi.Callout;
import com.vmware.vim.binding.drextapi.DeleteRecoveryPlanTask;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.RecoveryOptions;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.VmIpCustomization;
import com.vmware.vim.binding.drextapi.fault.AlreadyExists;
import com.vmware.vim.binding.drextapi.fault.ConnectionDownFault;
import com.vmware.vim.binding.drextapi.fault.DependencyConflict;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.InvalidPrimaryNetwork;
import com.vmware.vim.binding.drextapi.fault.InvalidSecondaryNetwork;
import com.vmware.vim.binding.drextapi.fault.InvalidState;
import com.vmware.vim.binding.drextapi.fault.NetworkNotFound;
import com.vmware.vim.binding.drextapi.fault.ProtectionGroupNotFound;
import com.vmware.vim.binding.drextapi.fault.RecoveryPlanLocked;
import com.vmware.vim.binding.drextapi.fault.RecoveryPlanNotFound;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotAuthenticated;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.drextapi.fault.UnknownPrimaryNetwork;
import com.vmware.vim.binding.drextapi.fault.UnknownSecondaryNetwork;
import com.vmware.vim.binding.drextapi.fault.VersionConflict;
import com.vmware.vim.binding.drextapi.fault.VmNotFoundInRecoveryPlan;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Registered with the orchestrator finder under TYPE; instances are located by getId(), while the
 * SRM object behind each one is addressed by getSrmId().
 */
@VsoFinder(name = RecoveryPlan.TYPE,
        image = "images/RecoveryPlan-16x16.png",
        idAccessor = "getId()")
@VsoObject(
        description = "Represents SRM RecoveryPlan object"
)
public class RecoveryPlan extends SrmScriptingObject {

    /**
     * Finder type name, used as the name in the VsoFinder annotation above.
     */
    public static final String TYPE = "RecoveryPlan";

    /**
     * RecoveryPlan.getRecoverySettings
     *
     * @param vmId
     * @return RecoverySettings
     * @throws VmNotFoundInRecoveryPlan
     * @throws RecoveryPlanNotFound
     * @throws RemoteSiteNotEnabled
     */
    @VsoMethod(description = "Return RecoverySettings of this RecoveryPlan")
    public RecoverySettings getRecoverySettings(String vmId) throws VmNotFoundInRecoveryPlan, RecoveryPlanNotFound,
            RemoteSiteNotEnabled {
        // The VM id becomes a VirtualMachine reference scoped by the local vCenter's GUID, so vmId
        // must be the id of the VM as the local vCenter knows it.
        ManagedObjectReference moRef = Util.<VirtualMachine>createMoref(VirtualMachine.class,
                vmId, getLocalVcServer().getServerGuid());
        IServer server = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan recoveryPlan =
                server.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        // One server round trip; everything below is built from this snapshot and nothing is
        // written back.
        com.vmware.vim.binding.drextapi.RecoverySettings recoverySettings =
                recoveryPlan.getRecoverySettings(moRef);
        RecoverySettings recoverySettingsSO = new RecoverySettings();
        // The power state is mapped through its string name, so VirtualMachinePowerState.get must
        // recognise every name the SRM enum can return.
        recoverySettingsSO.powerState =
                VirtualMachinePowerState.get(recoverySettings.finalPowerState.toString());
        recoverySettingsSO.priorityGroup =
                RecoveryPriority.get(recoverySettings.recoveryPriority);
        // Commands and prompts of both phases go into the same two lists, and each entry records
        // its phase in isPrePowerOnStep. Pre-power-on callouts are added first, so e.g. pre [P1]
        // and post [C1, P2] give command [C1] and prompt [P1, P2].
        List<Command> commandList = new ArrayList<>();
        List<Prompt> promptList = new ArrayList<>();
        Callout[] prePowerOnCalloutArray = recoverySettings.getPrePowerOnCallouts();
        getCallouts(commandList, promptList, prePowerOnCalloutArray, true);
        Callout[] postPowerOnCalloutArray = recoverySettings.getPostPowerOnCallouts();
        getCallouts(commandList, promptList, postPowerOnCalloutArray, false);
        recoverySettingsSO.command = commandList.toArray(new Command[commandList.size()]);
        recoverySettingsSO.prompt = promptList.toArray(new Prompt[promptList.size()]);
        // Converts the IP customization, which holds either per-site NIC mappings or only a mode;
        // see getIpCustomization.
        recoverySettingsSO.vmIpCustomizationData =
                getIpCustomization(recoverySettings.vmIpCustomizationData);
        return recoverySettingsSO;
    }

    /**
     * RecoveryPlan.setRecoverySettings
     *
     * @param vmId
     * @param settings
     * @throws VersionConflict
     * @throws RecoveryPlanLocked
     * @throws VmNotFoundInRecoveryPlan
     * @throws RecoveryPlanNotFound
     * @throws DependencyConflict
     * @throws InvalidArgument
     * @throws RemoteSiteNotEnabled
     */
    @VsoMethod(description = "Set RecoverySettings of this RecoveryPlan")
    public void setRecoverySettings(String vmId, RecoverySettings settings) throws VersionConflict, RecoveryPlanLocked,
            VmNotFoundInRecoveryPlan, RecoveryPlanNotFound, DependencyConflict, InvalidArgument,
            RemoteSiteNotEnabled {
        // Same VM reference as in getRecoverySettings; the method starts from the server's current
        // settings so that fields left null in settings keep their present values.
        ManagedObjectReference moRef = Util.<VirtualMachine>createMoref(VirtualMachine.class,
                vmId, getLocalVcServer().getServerGuid());
        IServer server = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan recoveryPlan =
                server.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        com.vmware.vim.binding.drextapi.RecoverySettings recoverySettings =
                recoveryPlan.getRecoverySettings(moRef);
        // A null power state or priority group means the current value is left unchanged.
        if (settings.powerState != null) {
            recoverySettings.setFinalPowerState(settings.powerState.getPowerState());
        }
        if (settings.priorityGroup != null) {
            recoverySettings.setRecoveryPriority(settings.priorityGroup.getId());
        }
        // New callouts are collected per phase; further down they are placed ahead of the callouts
        // that already exist.
        List<Callout> postPowerOnCallouts = new ArrayList<>();
        List<Callout> prePowerOnCallouts = new ArrayList<>();
        if (settings.command != null) {
            for (Command commandSO : settings.command) {
                // Each callout in settings is sent as a new callout with a freshly generated UUID;
                // any id the Command or Prompt already carries is not used here, so this method
                // only adds callouts and never replaces one. Removal goes through deleteCallouts,
                // which matches by id.
                String uuid = UUID.randomUUID().toString();
                com.vmware.vim.binding.drextapi.Command command =
                        new com.vmware.vim.binding.drextapi.Command(
                                commandSO.getName(),
                                uuid,
                                commandSO.command,
                                commandSO.timeout,
                                commandSO.runInRecoveredVm);
                // The phase flag picks which of the two lists receives the callout.
                if (commandSO.isPrePowerOnStep) {
                    prePowerOnCallouts.add(command);
                } else {
                    postPowerOnCallouts.add(command);
                }
            }
        }
        if (settings.prompt != null) {
            for (Prompt promptSO : settings.prompt) {
                String uuid = UUID.randomUUID().toString();
                com.vmware.vim.binding.drextapi.Prompt prompt =
                        new com.vmware.vim.binding.drextapi.Prompt(
                                promptSO.getName(),
                                uuid,
                                promptSO.promptText);
                if (promptSO.isPrePowerOnStep) {
                    prePowerOnCallouts.add(prompt);
                } else {
                    postPowerOnCallouts.add(prompt);
                }
            }
        }
        // The server may return null for a phase with no callouts; an empty array lets the merge
        // proceed. Existing callouts are appended after the new ones, e.g. new [N1] and existing
        // [E1, E2] become [N1, E1, E2].
        Callout[] prePowerOnCalloutArray = recoverySettings.getPrePowerOnCallouts();
        if (prePowerOnCalloutArray == null) {
            prePowerOnCalloutArray = new Callout[0];
        }
        prePowerOnCallouts.addAll(Arrays.asList(prePowerOnCalloutArray));
        recoverySettings.setPrePowerOnCallouts(
                prePowerOnCallouts.toArray(new Callout[prePowerOnCallouts.size()]));
        // Same merge for the post-power-on phase.
        Callout[] postPowerOnCalloutArray = recoverySettings.getPostPowerOnCallouts();
        if (postPowerOnCalloutArray == null) {
            postPowerOnCalloutArray = new Callout[0];
        }
        postPowerOnCallouts.addAll(Arrays.asList(postPowerOnCalloutArray));
        recoverySettings.setPostPowerOnCallouts(
                postPowerOnCallouts.toArray(new Callout[postPowerOnCallouts.size()]));
        // IP customization is only rewritten when supplied; otherwise the value read from the
        // server is written back unchanged.
        if (settings.vmIpCustomizationData != null) {
            setIpCustomization(settings.vmIpCustomizationData, recoverySettings);
        }
        // The whole settings object is written in one call, so power state, priority, callouts and
        // IP customization change together.
        recoveryPlan.setRecoverySettings(moRef, recoverySettings);
    }

    /**
     * RecoveryPlan.deleteCallouts
     *
     * @param vmId - vmId for VirtualMachine
     * @param commands - array of Command objects
     * @param prompts - array of Prompt objects
     * @throws VmNotFoundInRecoveryPlan
     * @throws RecoveryPlanNotFound
     * @throws VersionConflict
     * @throws RecoveryPlanLocked
     * @throws DependencyConflict
     * @throws InvalidArgument
     */
    @VsoMethod(description = "Delete Callouts of this RecoveryPlan")
    public void deleteCallouts(String vmId, Command[] commands, Prompt[] prompts) throws VmNotFoundInRecoveryPlan,
            RecoveryPlanNotFound, VersionConflict, RecoveryPlanLocked, DependencyConflict, InvalidArgument {
        // Only the id and phase of each given Command or Prompt matter for removal; their other
        // fields are copied into drextapi objects that serve solely as match keys.
        List<Callout> postPowerOnCalloutSOs = new ArrayList<>();
        List<Callout> prePowerOnCalloutSOs = new ArrayList<>();
        com.vmware.vim.binding.drextapi.Command command;
        com.vmware.vim.binding.drextapi.Prompt prompt;
        // Null or empty arrays add no keys; the settings are still read and written back, with no
        // callout removed.
        if ((commands != null) && commands.length > 0) {
            for (Command commandSO : commands) {
                command = new com.vmware.vim.binding.drextapi.Command(
                        commandSO.getName(),
                        commandSO.getId(),
                        commandSO.command,
                        commandSO.timeout,
                        commandSO.runInRecoveredVm);
                if (commandSO.isPrePowerOnStep) {
                    prePowerOnCalloutSOs.add(command);
                } else {
                    postPowerOnCalloutSOs.add(command);
                }
            }
        }
        if ((prompts != null) && (prompts.length > 0)) {
            for (Prompt promptSO : prompts) {
                prompt = new com.vmware.vim.binding.drextapi.Prompt(
                        promptSO.getName(),
                        promptSO.getId(),
                        promptSO.promptText);
                if (promptSO.isPrePowerOnStep) {
                    prePowerOnCalloutSOs.add(prompt);
                } else {
                    postPowerOnCalloutSOs.add(prompt);
                }
            }
        }
        // The settings are read after the keys are built, then filtered and written back in one
        // call.
        ManagedObjectReference moRef = Util.<VirtualMachine>createMoref(VirtualMachine.class,
                vmId, getLocalVcServer().getServerGuid());
        IServer server = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan recoveryPlan =
                server.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        com.vmware.vim.binding.drextapi.RecoverySettings recoverySettings =
                recoveryPlan.getRecoverySettings(moRef);

        // Each existing pre-power-on callout is kept unless a key of the same phase has an equal
        // uuid. Matching is per phase: a key flagged isPrePowerOnStep only removes pre-power-on
        // callouts, so a key with the other flag removes nothing here. Example: existing [A, B, C]
        // and a key with uuid B give [A, C].
        Callout[] prePowerOnCallouts =
                (recoverySettings.getPrePowerOnCallouts() != null) ?
                        recoverySettings.getPrePowerOnCallouts() :
                        new Callout[0];
        List<Callout> keptPrePowerOnCallouts = new ArrayList<>();
        for (Callout prePowerOnCallout : prePowerOnCallouts) {
            boolean found = false;
            for (Callout calloutSO : prePowerOnCalloutSOs) {
                if (calloutSO.uuid.equals(prePowerOnCallout.uuid)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                keptPrePowerOnCallouts.add(prePowerOnCallout);
            }
        }
        recoverySettings.setPrePowerOnCallouts(
                keptPrePowerOnCallouts.toArray(new Callout[keptPrePowerOnCallouts.size()]));

        // Same filtering for the post-power-on phase, using only keys whose isPrePowerOnStep is
        // false.
        Callout[] postPowerOnCallouts =
                (recoverySettings.getPostPowerOnCallouts() != null) ?
                        recoverySettings.getPostPowerOnCallouts() :
                        new Callout[0];
        List<Callout> keptPostPowerOnCallouts = new ArrayList<>();
        for (Callout postPowerOnCallout : postPowerOnCallouts) {
            boolean found = false;
            for (Callout calloutSO : postPowerOnCalloutSOs) {
                if (calloutSO.uuid.equals(postPowerOnCallout.uuid)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                keptPostPowerOnCallouts.add(postPowerOnCallout);
            }
        }
        recoverySettings.setPostPowerOnCallouts(
                keptPostPowerOnCallouts.toArray(new Callout[keptPostPowerOnCallouts.size()]));
        // Writes the filtered lists back together with the unchanged rest of the settings.
        recoveryPlan.setRecoverySettings(moRef, recoverySettings);
    }

    @VsoMethod(description = "Return all ProtectedVms in this RecoveryPlan")
    public ProtectedVm[] getProtectedVm() {
        // Collects the protected VMs of every protection group in the plan, group by group, in the
        // order the plan info lists the groups.
        List<ProtectedVm> protectedVmList = new ArrayList<>();
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        ManagedObjectReference[] protectionGroupArray = getProtectionGroupsByPlan(srmServer, plan);
        // Missing plan info or a missing group list yields an empty array instead of null.
        if (protectionGroupArray == null) {
            return new ProtectedVm[0];
        }
        for (ManagedObjectReference protectionGroupMor : protectionGroupArray) {
            com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup =
                    srmServer.createStub(com.vmware.vim.binding.drextapi.ProtectionGroup.class, protectionGroupMor);
            // The inventory builds the VM objects of one group, tagged with this deployment's id.
            protectedVmList.addAll(
                    getSession().getInventory().createProtectedVmList(protectionGroup, getDeploymentId()));
        }
        return protectedVmList.toArray(new ProtectedVm[protectedVmList.size()]);
    }

    @VsoMethod(description = "Return all ProtectionGroups in this RecoveryPlan")
    public List<ProtectionGroup> getProtectionGroups() {
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        // The array may be null when the plan has no info; it is passed on to the inventory as it
        // is.
        ManagedObjectReference[] protectionGroupArray = getProtectionGroupsByPlan(srmServer, plan);
        return getSession().getInventory()
                .createProtectionGroupArray(srmServer, protectionGroupArray, getDeploymentId());
    }

    @VsoMethod(description = "Add ProtectionGroups to this RecoveryPlan")
    public void addProtectionGroup(ProtectionGroup protectionGroup) throws VersionConflict, RecoveryPlanLocked,
            RecoveryPlanNotFound, ProtectionGroupNotFound, InvalidArgument {
        // The lambda receives this object as thisPlan so it can call the private containsGroup;
        // the add happens only when no group in the plan has the same moref value, so adding a
        // group twice changes nothing.
        updateProtectionGroup((thisPlan, plan, protectionGroupMoRef, srmServer) -> {
            if (!thisPlan.containsGroup(plan, protectionGroupMoRef, srmServer)) {
                plan.addProtectionGroup(protectionGroupMoRef);
            }
        }, protectionGroup);
    }

    @VsoMethod(description = "Remove ProtectionGroup from this RecoveryPlan")
    public void removeProtectionGroup(ProtectionGroup protectionGroup) throws VersionConflict, RecoveryPlanLocked,
            RecoveryPlanNotFound, ProtectionGroupNotFound, InvalidArgument {
        // Removal is passed straight to the server with no membership check; a group not in the
        // plan is left to the server's own faults.
        updateProtectionGroup((thisPlan, plan, protectionGroupMoRef, srmServer) ->
                plan.removeProtectionGroup(protectionGroupMoRef), protectionGroup);
    }

    @VsoMethod(description = "Return the current state of this RecoveryPlan")
    public String getCurrentState() {
        // Returns the name of the drextapi RecoveryState constant, e.g. "ready".
        return getRecoveryState().toString();
    }

    @VsoMethod(description = "Run test recovery for this RecoveryPlan")
    public void testRecoveryPlan(boolean syncData) throws InvalidState, InvalidArgument {
        // This stub is used for start; the state is read through getRecoveryState, which creates
        // its own stub and makes a separate call.
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState planState = getRecoveryState();
        // Test is allowed only from the ready state; as with planned migration, no location check
        // is made.
        if (planState == com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState.ready) {
            RecoveryOptions options = new RecoveryOptions();
            // syncData is the only option set; it is passed through unchanged as the recovery
            // option of the same name.
            options.syncData = syncData;
            plan.start(com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryMode.test, options);
        } else {
            throw ExceptionsDecorator.getRuntimeException("Can not run test on this plan. " +
                    "Plan is in wrong state: %s or should be run on the peer Site.", planState);
        }
    }

    @VsoMethod(description = "Run planned migration for this RecoveryPlan")
    public void migrateRecoveryPlan() throws InvalidState, InvalidArgument {
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState planState = getRecoveryState();
        // Planned migration also requires ready and sends no options (null).
        if (planState == com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState.ready) {
            plan.start(com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryMode.migrate, null);
        } else {
            throw ExceptionsDecorator.getRuntimeException("Can not run planned migration on this plan. " +
                    "Plan is in wrong state: %s or should be run on the peer Site.", planState);
        }
    }

    @VsoMethod(description = "Run failover recovery for this RecoveryPlan")
    public void failoverRecoveryPlan() throws InvalidState, InvalidArgument {
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState planState = getRecoveryState();
        // Failover runs from ready, or from needsFailover only when the plan reports itself as
        // local to the recovery site; in every other case the runtime exception names the current
        // state.
        if ((planState == com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState.ready)
                || ((planState == com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState.needsFailover)
                && isLocalToRecoverySite(plan))) {
            plan.start(com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryMode.failover, null);
        } else {
            throw ExceptionsDecorator.getRuntimeException("Can not run failover on this plan. " +
                    "Plan is in wrong state: %s or should be run on the peer Site.", planState);
        }
    }

    @VsoMethod(description = "Run cleanup for this RecoveryPlan")
    public void cleanupRecoveryPlan() throws InvalidState, InvalidArgument {
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState planState = getRecoveryState();
        // Cleanup starts in cleanupTest mode and requires the plan to be in needsCleanup and local
        // to the recovery site.
        if ((planState == com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState.needsCleanup)
                && isLocalToRecoverySite(plan)) {
            plan.start(com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryMode.cleanupTest, null);
        } else {
            throw ExceptionsDecorator.getRuntimeException("Can not run cleanup on this plan. " +
                    "Plan is in wrong state: %s or should be run on the peer Site.", planState);
        }
    }

    @VsoMethod(description = "Run reprotect for this RecoveryPlan")
    public void reprotectRecoveryPlan() throws InvalidState, InvalidArgument {
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState planState = getRecoveryState();
        // Reprotect accepts failedOver or needsReprotect, and in both cases the plan must be local
        // to the recovery site.
        if (((planState == com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState.failedOver)
                || (planState == com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState.needsReprotect))
                && isLocalToRecoverySite(plan)) {
            plan.start(com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryMode.reprotect, null);
        } else {
            throw ExceptionsDecorator.getRuntimeException("Can not run reprotect on this plan. " +
                    "Plan is in wrong state: %s or should be run on the peer Site.", planState);
        }
    }

    @VsoMethod(description = "Run cancel for this RecoveryPlan")
    public void cancelRecoveryPlan() throws InvalidState {
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState planState = getRecoveryState();
        // Cancel is sent only for a running plan on the recovery-site side; it is a separate call
        // from start and takes no mode.
        if ((planState == com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState.running)
                && isLocalToRecoverySite(plan)) {
            plan.cancel();
        } else {
            throw ExceptionsDecorator.getRuntimeException("Can not run cancel on this plan. " +
                    "Plan is in wrong state: %s or should be run on the peer Site.", planState);
        }
    }

    @VsoMethod(description = "Add TestNetworkMapping to this RecoveryPlan")
    public void addTestNetworkMappingToPlan(RemoteNetwork remote, RemoteNetwork testNetwork) throws VersionConflict,
            RecoveryPlanLocked, RecoveryPlanNotFound, AlreadyExists, RemoteSiteNotAuthenticated,
            ConnectionDownFault, InvalidPrimaryNetwork,
            InvalidSecondaryNetwork, UnknownPrimaryNetwork, UnknownSecondaryNetwork, RemoteSiteNotEnabled {
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        // Both networks are resolved against the remote vCenter's GUID, so remote and testNetwork
        // must both be networks in the paired site's inventory.
        plan.addTestNetworkMapping(
                Util.createMoref(remote.getMorType(), remote.getVcId(),
                        getRemoteVcServer().getServerGuid()),
                Util.createMoref(testNetwork.getMorType(), testNetwork.getVcId(),
                        getRemoteVcServer().getServerGuid()));
    }

    @VsoMethod(description = "Return remote Networks in this Site")
    public List<ScriptingObject> getRemoteNetworks() {
        // Lists the paired site's networks for this deployment, the kind of object the test
        // network mapping methods take.
        return getSession().getInventory().getRemoteNetworks(getDeployment());
    }

    @VsoMethod(description = "Remove TestNetworkMapping from this RecoveryPlan")
    public void removeTestNetworkMappingFromPlan(RemoteNetwork remote) throws VersionConflict, RecoveryPlanLocked,
            RecoveryPlanNotFound, NetworkNotFound, RemoteSiteNotAuthenticated,
            ConnectionDownFault {
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        // The mapping is identified by its remote network alone, referenced the same way as in
        // addTestNetworkMappingToPlan.
        plan.removeTestNetworkMapping(Util.createMoref(
                remote.getMorType(), remote.getVcId(),
                getRemoteVcServer().getServerGuid()));
    }

    @VsoMethod(description = "Delete this Recovery Plan")
    public void deleteRecoveryPlan() throws RecoveryPlanLocked {
        // The cast requires the local SRM server to be a CisSrmServer, the type that supplies the
        // Recovery manager; any other IServer implementation fails here with ClassCastException.
        CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
        ManagedObjectReference recoveryPlanMoRef =
                Util.createMoref(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId(), srmServer.getServerGuid());
        Recovery recovery = srmServer.getRecovery();
        // Deletion runs as a task; it is waited on so that the call only returns once SRM reports
        // the delete complete.
        ManagedObjectReference planTaskMor = recovery.deleteRecoveryPlan(recoveryPlanMoRef);
        processDeleteTask(srmServer, planTaskMor);
    }

    @VsoMethod(description = "Move this plan to the destination folder")
    public void moveRecoveryPlan(RecoveryFolder destinationFolder) {
        CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
        // The folder and the plan are both referenced under the local SRM server GUID.
        ManagedObjectReference destinationFolderMoRef =
                Util.createMoref(RecoveryPlanFolder.class, destinationFolder.getSrmId(), srmServer.getServerGuid());
        ManagedObjectReference recoveryPlanMoRef =
                Util.createMoref(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId(), srmServer.getServerGuid());
        Recovery recovery = srmServer.getRecovery();
        try {
            // The two vmodl faults the move can throw are checked exceptions absent from this
            // method's signature, so they are rethrown as runtime exceptions.
            processTask(recovery.movePlan(recoveryPlanMoRef, destinationFolderMoRef));
        } catch (InvalidType | com.vmware.vim.binding.vmodl.fault.InvalidArgument e) {
            throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
        }
    }

    private void processDeleteTask(IServer server, ManagedObjectReference taskMor) {
        // Blocks until isComplete() is true, then turns a recorded failure into a runtime
        // exception; a task without a failure returns normally.
        DeleteRecoveryPlanTask planTask = server.createStub(DeleteRecoveryPlanTask.class, taskMor);
        Util.waitOnTask(planTask, task -> task.isComplete());
        if (planTask.getFailure() != null) {
            throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(planTask.getFailure());
        }
    }

    private void updateProtectionGroup(
            CheckedMultipleConsumer<RecoveryPlan, com.vmware.vim.binding.drextapi.RecoveryPlan, ManagedObjectReference, IServer> pgUpdateConsumer,
            ProtectionGroup protectionGroup) throws
            VersionConflict, RecoveryPlanLocked, RecoveryPlanNotFound, ProtectionGroupNotFound, InvalidArgument {
        // Shared by addProtectionGroup and removeProtectionGroup: checks the plan location, builds
        // the group reference, then hands both to the given operation.
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        // valueOf requires the location string to be the exact name of a RecoveryPlanLocation
        // constant; any other string throws IllegalArgumentException.
        com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryPlanLocation operationalLocation =
                com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryPlanLocation.valueOf(plan.getLocation());
        // Groups may only be changed when the location is notLocalToRecoverySite or
        // unknownLocationNoPgs; any other location, such as localToRecoverySite, is refused with
        // the group and plan names in the message.
        if (!operationalLocation.equals(
                com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryPlanLocation.notLocalToRecoverySite)
                && !operationalLocation.equals(
                com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryPlanLocation.unknownLocationNoPgs)) {
            throw ExceptionsDecorator.getRuntimeException("Can not update %1$s group in %2$s plan",
                    protectionGroup.getName(), getName());
        }
        // The group is addressed by its SRM id under the local SRM server GUID, the same scope the
        // plan stub uses.
        ManagedObjectReference protectionGroupMoRef =
                Util.createMoref(com.vmware.vim.binding.drextapi.ProtectionGroup.class,
                        protectionGroup.getSrmId(), srmServer.getServerGuid());
        pgUpdateConsumer.accept(this, plan, protectionGroupMoRef, srmServer);
    }

    private boolean containsGroup(com.vmware.vim.binding.drextapi.RecoveryPlan plan,
                                  ManagedObjectReference protectionGroupMoRef, IServer server) {
        // Compares only the value part of each moref, not its type or server GUID. Missing plan
        // info or a missing group list counts as not contained.
        ManagedObjectReference[] protectionGroups = getProtectionGroupsByPlan(server, plan);
        if (protectionGroups == null) {
            return false;
        }
        for (ManagedObjectReference groupMoRef : protectionGroups) {
            if (groupMoRef.getValue().equals(protectionGroupMoRef.getValue())) {
                return true;
            }
        }
        return false;
    }

    private ManagedObjectReference[] getProtectionGroupsByPlan(IServer srmServer,
                                                               com.vmware.vim.binding.drextapi.RecoveryPlan plan) {
        // The plan info can be absent; callers then get null and must handle it, as getProtectedVm
        // and containsGroup do.
        com.vmware.vim.binding.drextapi.RecoveryPlan.Info info = plan.getInfo();
        return (info != null) ? info.getProtectionGroups() : null;
    }

    private void getCallouts(List<Command> commandList, List<Prompt> promptList,
                             Callout[] calloutArray, boolean isPrePowerOnStep) {
        // A phase with no callouts arrives as null and contributes nothing.
        if (calloutArray == null) {
            return;
        }
        for (Callout callout : calloutArray) {
            // Only Command and Prompt callouts are converted; a callout of any other subtype is
            // skipped. Each converted object keeps the callout uuid as its id, which is what
            // deleteCallouts later matches on.
            if (callout instanceof com.vmware.vim.binding.drextapi.Command) {
                Command commandSO = new Command();
                commandSO.setId(callout.uuid);
                commandSO.setName(callout.description);
                com.vmware.vim.binding.drextapi.Command command = (com.vmware.vim.binding.drextapi.Command) callout;
                commandSO.command = command.command;
                commandSO.timeout = command.timeout;
                commandSO.runInRecoveredVm = command.runInRecoveredVm;
                commandSO.isPrePowerOnStep = isPrePowerOnStep;
                commandList.add(commandSO);
                // Registers the new object in the session inventory under type "Command" so
                // workflows can look it up later; prompts are registered under "Prompt" below.
                getSession().getInventory()
                        .addToInventory("Command", commandSO);
            } else if (callout instanceof com.vmware.vim.binding.drextapi.Prompt) {
                Prompt promptSO = new Prompt();
                promptSO.setId(callout.uuid);
                promptSO.setName(callout.description);
                promptSO.promptText = ((com.vmware.vim.binding.drextapi.Prompt) callout).promptText;
                promptSO.isPrePowerOnStep = isPrePowerOnStep;
                promptList.add(promptSO);
                getSession().getInventory().addToInventory("Prompt", promptSO);
            }
        }
    }

    /**
     * Creates a new stub and makes a fresh getInfo call on every use.
     */
    private com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryState getRecoveryState() {
        IServer srmServer = getLocalSrmServer();
        com.vmware.vim.binding.drextapi.RecoveryPlan plan =
                srmServer.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, getSrmId());
        return plan.getInfo().state;
    }

    private boolean isLocalToRecoverySite(com.vmware.vim.binding.drextapi.RecoveryPlan plan) {
        // Compares the location string with the constant's name, so any other location, unknown
        // ones included, counts as not local.
        return plan.getLocation()
                .equals(com.vmware.vim.binding.drextapi.RecoveryPlan.RecoveryPlanLocation.localToRecoverySite.toString());
    }

    private VmIpCustomizationSpec getIpCustomization(VmIpCustomization vmIpCustomizationData)
            throws RemoteSiteNotEnabled {
        // The result takes one of two forms: NIC lists per site when the server holds explicit
        // mappings, or only a mode name when it does not.
        VmIpCustomizationSpec ipSpec = new VmIpCustomizationSpec();
        VmIpCustomization.IpCustomizationSpecMapping[] ipCustomizationMappings =
                vmIpCustomizationData.ipCustomizationMappings;
        // The mapping branch sets no ipCustomizationMode; setIpCustomization treats any mode other
        // than AUTO, RULES or NO as a request to write explicit mappings, so the read value can be
        // written back as it is.
        if (ArrayUtils.isNotEmpty(ipCustomizationMappings)) {
            // The local and paired site UUIDs decide which list each mapping's NICs go into.
            ServiceInstance si = (ServiceInstance) getLocalSrmServer().getServiceInstance();
            String localSiteUuid = si.getLocalSiteInfo().siteUuid;
            String pairedSiteUuid = si.getPairedSite().uuid;
            List<NicSpec> protNicList = new ArrayList<>();
            List<NicSpec> recNicList = new ArrayList<>();
            boolean isWindowsOs = false;
            for (VmIpCustomization.IpCustomizationSpecMapping ipCustomizationMapping : ipCustomizationMappings) {
                String siteUuid = ipCustomizationMapping.siteUuid;
                VmIpCustomization.IpCustomizationSpec ipCustomizationSpec = ipCustomizationMapping.ipCustomizationSpec;
                VmIpCustomization.NicCustomizationSpec[] nicCustomizationSpecs =
                        ipCustomizationSpec.nicCustomizationSpecs;
                for (VmIpCustomization.NicCustomizationSpec nicCustomizationSpec : nicCustomizationSpecs) {
                    NicSpec nicSpec = new NicSpec();
                    nicSpec.deviceId = nicCustomizationSpec.deviceId;
                    // DNS suffixes are held per spec on the server but per NIC here, so every NIC
                    // of a mapping gets the same spec-wide list.
                    nicSpec.dnsSufix = ipCustomizationSpec.dnsSuffixes;
                    nicSpec.dns = nicCustomizationSpec.dnsServerList;
                    if (nicCustomizationSpec instanceof VmIpCustomization.WindowsNicCustomizationSpec) {
                        nicSpec.wins = ((VmIpCustomization.WindowsNicCustomizationSpec) nicCustomizationSpec).wins;
                    }
                    // Only the first IPv4 and first IPv6 address spec of a NIC are read, and only
                    // their static address info; a NIC without static info leaves ipv4Spec or
                    // ipv6Spec unset.
                    VmIpCustomization.IpV4AddressInfo static4AddressInfo =
                            nicCustomizationSpec.ipV4AddressSpecs[0].staticAddressInfo;
                    if (static4AddressInfo != null) {
                        Ipv4Spec ipv4Spec = new Ipv4Spec();
                        ipv4Spec.address = static4AddressInfo.address;
                        ipv4Spec.gateways = static4AddressInfo.gateways;
                        ipv4Spec.subnetMask = static4AddressInfo.subnetMask;
                        nicSpec.ipv4Spec = ipv4Spec;
                    }
                    VmIpCustomization.IpV6AddressInfo static6AddressInfo =
                            nicCustomizationSpec.ipV6AddressSpecs[0].staticAddressInfo;
                    if (static6AddressInfo != null) {
                        Ipv6Spec ipv6Spec = new Ipv6Spec();
                        ipv6Spec.address = static6AddressInfo.address;
                        ipv6Spec.gateways = static6AddressInfo.gateways;
                        ipv6Spec.subnetPrefixLength = static6AddressInfo.subnetPrefixLength;
                        nicSpec.ipv6Spec = ipv6Spec;
                    }
                    // Mappings for the local site become protected-site NICs and those for the
                    // paired site recovery-site NICs; a mapping for any other site UUID is
                    // dropped.
                    if (siteUuid.equals(localSiteUuid)) {
                        protNicList.add(nicSpec);
                    } else if (siteUuid.equals(pairedSiteUuid)) {
                        recNicList.add(nicSpec);
                    }
                }
                // Decided from the first NIC of each mapping and overwritten on every iteration,
                // so the last mapping determines the flag.
                isWindowsOs = nicCustomizationSpecs[0] instanceof
                        VmIpCustomization.WindowsNicCustomizationSpec;
            }
            ipSpec.protNic = protNicList.toArray(new NicSpec[protNicList.size()]);
            ipSpec.recNic = recNicList.toArray(new NicSpec[recNicList.size()]);
            ipSpec.isWindowsOs = isWindowsOs;
        } else {
            // Without mappings, the Boolean useIpSubnetMapping encodes the mode: null gives AUTO,
            // true gives RULES, false gives NO.
            if (vmIpCustomizationData.useIpSubnetMapping == null) {
                ipSpec.ipCustomizationMode = IpCustomizationModeEnum.AUTO.toString();
            } else {
                if (vmIpCustomizationData.useIpSubnetMapping) {
                    ipSpec.ipCustomizationMode = IpCustomizationModeEnum.RULES.toString();
                } else {
                    ipSpec.ipCustomizationMode = IpCustomizationModeEnum.NO.toString();
                }
            }
        }
        return ipSpec;
    }

    private void setIpCustomization(VmIpCustomizationSpec ipSpec, com.vmware.vim.binding.drextapi.RecoverySettings settings)
            throws RemoteSiteNotEnabled{
        VmIpCustomization vmIpCustomizationData;
        // The three mode names reverse the mapping in getIpCustomization: AUTO writes (null,
        // null), RULES (null, true) and NO (null, false), all without NIC mappings.
        if (IpCustomizationModeEnum.AUTO.toString().equals(ipSpec.ipCustomizationMode)) {
            vmIpCustomizationData = new VmIpCustomization(null, null);
        } else if (IpCustomizationModeEnum.RULES.toString().equals(ipSpec.ipCustomizationMode)) {
            vmIpCustomizationData = new VmIpCustomization(null, true);
        } else if (IpCustomizationModeEnum.NO.toString().equals(ipSpec.ipCustomizationMode)) {
            vmIpCustomizationData = new VmIpCustomization(null, false);
        } else {
            // Any other mode, null included, builds explicit mappings: protNic under the local
            // site UUID and recNic under the paired site UUID, with useIpSubnetMapping false.
            ServiceInstance si = (ServiceInstance) getLocalSrmServer().getServiceInstance();
            VmIpCustomization.IpCustomizationSpecMapping ipCustomizationMappingProtected =
                    setIpCustomizationSpecMapping(ipSpec.protNic, si.getLocalSiteInfo().siteUuid, ipSpec.isWindowsOs);
            VmIpCustomization.IpCustomizationSpecMapping ipCustomizationMappingRecovery =
                    setIpCustomizationSpecMapping(ipSpec.recNic, si.getPairedSite().uuid, ipSpec.isWindowsOs);
            List<VmIpCustomization.IpCustomizationSpecMapping> ipCustomizationMappings =
                    new ArrayList<>();
            // A side with no NICs yields null from setIpCustomizationSpecMapping and is left out,
            // so e.g. only protNic set gives a one-entry array.
            if (ipCustomizationMappingProtected != null) {
                ipCustomizationMappings.add(ipCustomizationMappingProtected);
            }
            if (ipCustomizationMappingRecovery != null) {
                ipCustomizationMappings.add(ipCustomizationMappingRecovery);
            }
            vmIpCustomizationData = new VmIpCustomization(
                    ipCustomizationMappings.toArray(
                            new VmIpCustomization.IpCustomizationSpecMapping[ipCustomizationMappings.size()]),
                    false);
        }
        // Replaces the whole IP customization in the settings; the caller then writes the settings
        // to the server.
        settings.setVmIpCustomizationData(vmIpCustomizationData);
    }

    private VmIpCustomization.IpCustomizationSpecMapping setIpCustomizationSpecMapping(
            NicSpec[] nics, String siteUuid, boolean isWindowsOs) {
        // Stays null when there are no NICs, which setIpCustomization uses to omit the site.
        VmIpCustomization.IpCustomizationSpecMapping ipCustomizationMapping = null;
        if (nics != null && nics.length > 0) {
            ipCustomizationMapping = new VmIpCustomization.IpCustomizationSpecMapping();
            ipCustomizationMapping.siteUuid = siteUuid;
            VmIpCustomization.IpCustomizationSpec ipCustomizationSpec = new VmIpCustomization.IpCustomizationSpec();
            Set<String> dnsSuffixes = new LinkedHashSet<>();
            VmIpCustomization.NicCustomizationSpec[] nicCustomizationSpecs =
                    new VmIpCustomization.NicCustomizationSpec[nics.length];
            for (int i = 0; i < nics.length; i++) {
                NicSpec nic = nics[i];
                // One isWindowsOs flag picks the NIC subtype for all NICs; WINS servers are only
                // kept on the Windows subtype and dropped otherwise.
                if (isWindowsOs) {
                    nicCustomizationSpecs[i] = new VmIpCustomization.WindowsNicCustomizationSpec();
                    if (nic.wins != null) {
                        VmIpCustomization.WindowsNicCustomizationSpec windowsSpec =
                                (VmIpCustomization.WindowsNicCustomizationSpec) nicCustomizationSpecs[i];
                        windowsSpec.wins = nic.wins;
                    }
                } else {
                    nicCustomizationSpecs[i] = new VmIpCustomization.NicCustomizationSpec();
                }
                nicCustomizationSpecs[i].deviceId = nic.deviceId;

                // Every NIC gets exactly one IPv4 and one IPv6 address spec, matching the [0]
                // reads in getIpCustomization; static info is attached only when the NicSpec has
                // it, otherwise the spec stays empty.
                VmIpCustomization.IpV4AddressSpec[] ipV4AddressSpecs =
                        new VmIpCustomization.IpV4AddressSpec[1];
                VmIpCustomization.IpV4AddressSpec ipV4AddressSpec =
                        new VmIpCustomization.IpV4AddressSpec();
                ipV4AddressSpecs[0] = ipV4AddressSpec;

                if (nic.ipv4Spec != null) {
                    VmIpCustomization.IpV4AddressInfo staticAddressInfo =
                            new VmIpCustomization.IpV4AddressInfo();
                    ipV4AddressSpec.staticAddressInfo = staticAddressInfo;
                    staticAddressInfo.address = nic.ipv4Spec.address;
                    staticAddressInfo.gateways = nic.ipv4Spec.gateways;
                    // A null subnet mask is not copied, leaving the field as the new
                    // IpV4AddressInfo has it.
                    if (nic.ipv4Spec.subnetMask != null) {
                        staticAddressInfo.subnetMask = nic.ipv4Spec.subnetMask;
                    }
                }
                nicCustomizationSpecs[i].ipV4AddressSpecs = ipV4AddressSpecs;

                VmIpCustomization.IpV6AddressSpec[] ipV6AddressSpecs =
                        new VmIpCustomization.IpV6AddressSpec[1];
                VmIpCustomization.IpV6AddressSpec ipV6AddressSpec =
                        new VmIpCustomization.IpV6AddressSpec();
                ipV6AddressSpecs[0] = ipV6AddressSpec;

                if (nic.ipv6Spec != null) {
                    VmIpCustomization.IpV6AddressInfo staticAddressInfo =
                            new VmIpCustomization.IpV6AddressInfo();
                    ipV6AddressSpec.staticAddressInfo = staticAddressInfo;
                    staticAddressInfo.address = nic.ipv6Spec.address;
                    staticAddressInfo.gateways = nic.ipv6Spec.gateways;
                    staticAddressInfo.subnetPrefixLength = nic.ipv6Spec.subnetPrefixLength;
                }
                nicCustomizationSpecs[i].ipV6AddressSpecs = ipV6AddressSpecs;
                // A null DNS list is skipped; a non-null one becomes the NIC's server list.
                if (nic.dns != null) {
                    nicCustomizationSpecs[i].dnsServerList = nic.dns;
                }
                if (nic.dnsSufix != null) {
                    dnsSuffixes.addAll(Arrays.asList(nic.dnsSufix));
                }
            }
            ipCustomizationSpec.nicCustomizationSpecs = nicCustomizationSpecs;
            // DNS suffixes of all NICs are merged into one list for the whole spec, in NIC order,
            // each suffix once. getIpCustomization copies the spec-wide list onto every NIC, so a
            // read-then-write round trip keeps the list. Example: spec suffixes [a] with 2 NICs
            // reads back as [a] on each NIC and is written as [a].
            ipCustomizationSpec.dnsSuffixes = dnsSuffixes.toArray(new String[dnsSuffixes.size()]);
            ipCustomizationMapping.ipCustomizationSpec = ipCustomizationSpec;
        }
        return ipCustomizationMapping;
    }

    /**
     * Mode names stored as strings in VmIpCustomizationSpec.ipCustomizationMode; both directions
     * compare them through toString().
     */
    private enum IpCustomizationModeEnum {
        NO, RULES, AUTO
    }

    /**
     * Four-argument consumer whose accept may throw the checked SRM faults of the protection group
     * calls, which java.util.function types do not allow; updateProtectionGroup declares the same
     * faults and lets them through.
     */
    @FunctionalInterface
    private interface CheckedMultipleConsumer<T, U, K, L> {
        void accept(T thisPlan, U plan, K protectionGroupMoRef, L srmServer) throws VersionConflict,
                RecoveryPlanLocked, RecoveryPlanNotFound, ProtectionGroupNotFound, InvalidArgument;
    }
}
