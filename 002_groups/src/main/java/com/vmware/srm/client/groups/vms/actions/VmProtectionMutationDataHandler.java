package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingType;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingsSpecData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.groups.vms.actions.data.Network;
import com.vmware.srm.client.groups.vms.actions.data.ProtectionSettings;
import com.vmware.srm.client.groups.vms.actions.data.VmConfigureProtectionMode;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * Handler for vm related data mutations.
 */
@DrInputType(ProtectionSettings.class)
public class VmProtectionMutationDataHandler implements SrmRequestHandler {

   /**
    * This is the request name dispatched through the request context to create inventory mappings.
    */
   private static final String CREATE_MAPPINGS_URL = "createMappings";

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      // The handler is registered for ProtectionSettings input through @DrInputType, so the cast
      // matches that declared input type.
      ProtectionSettings settings = (ProtectionSettings) input;
      return apply(settings, context);
   }

   /**
    * Applies protection settings.
    * @param settings settings
    * @param requestContext requst context
    * @return Promise with result.
    */
   public Promise<OperationResult> apply(ProtectionSettings settings,
         SrmRequestContext requestContext) {
      MoRefData context = settings.getContextObject();

      // Each mode needs its own context type: InitialProtection needs a VirtualMachine, while
      // Reconfigure and RepairPlaceholder need a ProtectedVm. A mode matching none of the three,
      // including null, ends in InvalidArgument("settings").
      if (settings.getMode() == VmConfigureProtectionMode.InitialProtection) {
         if (!ManagedObjectUtil.isOfType(context, VirtualMachine.class)) {
            throw new InvalidArgument("context");
         }

         return configureProtection(context, settings, requestContext);

      } else if (settings.getMode() == VmConfigureProtectionMode.Reconfigure) {
         if (!ManagedObjectUtil.isOfType(context, ProtectedVm.class)) {
            throw new InvalidArgument("context");
         }

         return reconfigureProtection(context, settings, requestContext);
      } else if (settings.getMode() == VmConfigureProtectionMode.RepairPlaceholder) {
         if (!ManagedObjectUtil.isOfType(context, ProtectedVm.class)) {
            throw new InvalidArgument("context");
         }
         // Unlike the other modes, repair needs only the servers view, not the full request
         // context.
         return repairPlaceholder(context, settings, (SrmServersView) requestContext.view());
      }

      throw new InvalidArgument("settings");
   }

   private Promise<OperationResult> configureProtection(MoRefData productionVm,
         ProtectionSettings settings,
         SrmRequestContext context) {

      SrmServersView view = (SrmServersView)context.view();
      OperationResult result = new OperationResult();

      // The entity is the protection group, not the VM being protected.
      result.setEntity(settings.getProtectionGroup());

      // Make sure we are logged into remote site before configuring VM protection.
      Promise<SrmService> servicePromise = TopologyUtil.getSrmService(
            view, settings.getProtectionGroup(), false);
      // The spec is built only once both the service and the remote-site login have resolved, so
      // protectVms runs on a logged-in session.
      return servicePromise.thenCombineCompose(
            TopologyUtil.loginRemoteSite(view, settings.getProtectionGroup()),
            (service, aVoid) -> {
               Promise<VmProtectionGroup.VmProtectionSpec> specPromise
                     = buildSpec(productionVm, settings, context);
               return specPromise.thenCompose(spec -> {

                  VmProtectionGroup pg = (VmProtectionGroup)service
                        .createStub(settings.getProtectionGroup());

                  FuturePromise<VmProtectionGroup.VmTask[]> protectionTasksPromise =
                        new FuturePromise<>();
                  // FuturePromise is handed to the stub as its completion callback and resolves
                  // with the returned tasks.
                  pg.protectVms(new VmProtectionGroup.VmProtectionSpec[]{spec},
                        protectionTasksPromise);

                  // The operation result is returned only after the mapping save completes.
                  // Mappings are saved only once protectVms has returned its tasks.
                  return protectionTasksPromise.thenCompose((protectionTasks) -> {

                     // Only one VM is protected during one call.
                     if (protectionTasks.length != 1) {
                        // One spec was sent, so exactly one task is expected. Any other count is
                        // rejected rather than reporting an arbitrary task.
                        throw new IllegalStateException();
                     }

                     ManagedObjectReference task = protectionTasks[0].task;

                     result.setTask(new MoRefData(task));

                     // save mappings after protecting vm
                     return saveInventoryMappings(settings, context).thenApply(voids -> result);

                  });

               });
            });
   }

   /**
    * Builds VmProtectionSpec which will be used in configure protection operation.
    *
    * @param productionVm vm which will be protected.
    * @param settings protection configuration settings
    * @param context srm request context
    * @return promise with built spec.
    */
   private Promise<VmProtectionGroup.VmProtectionSpec> buildSpec(
         ManagedObjectReference productionVm,
         ProtectionSettings settings, SrmRequestContext context) {

      SrmServersView view = (SrmServersView) context.view();
      VmProtectionGroup.VmProtectionSpec spec = new VmProtectionGroup.VmProtectionSpec();

      spec.vm = productionVm;

      spec.protectionSettings = new ProtectedVm.ProtectionSettings();
      spec.protectionSettings.changeVersion = settings.getChangeVersion();

      spec.recoverySpec = new VmProtectionGroup.VmRecoverySpec();

      // Process placeholder location
      return LocationProcessor.processLocation(settings, view)
            .thenCompose(placeholderVmLocation -> {
               // The spec is filled in place across both continuations, and the same instance is
               // returned.
               spec.recoverySpec.placeholderVmLocation = placeholderVmLocation;

               // Fill other recovery settings
               return buildRecoveryLocationSettings(settings, context)
                  .thenApply(recoveryLocationSettings -> {
                     spec.recoverySpec.recoveryLocationSettings = recoveryLocationSettings;
                     return spec;

            });

         });
   }

   private Promise<ProtectedVm.RecoveryLocationSettings> buildRecoveryLocationSettings(
         ProtectionSettings settings, SrmRequestContext context) {

      ProtectedVm.RecoveryLocationSettings recoveryLocationSettings =
            new ProtectedVm.RecoveryLocationSettings();
      // The same change version is copied into both protectionSettings and the recovery location
      // settings of one request.
      recoveryLocationSettings.changeVersion = settings.getChangeVersion();

      List<DeviceInfo> devices = new ArrayList<>();
      // Network devices go in first, so they precede the protected devices in the resulting array.
      devices.addAll(LocationProcessor.processNetworks(settings));

      // Process protected devices
      Promise<List<DeviceInfo>> deviceInfosPromise =
            DeviceProcessor.processProtectedDevices(settings, context);

      // Process devices
      return deviceInfosPromise.thenApply(deviceInfos -> {
         devices.addAll(deviceInfos);

         // The array is filled only after the device promise resolves. Network devices alone are
         // never sent.
         recoveryLocationSettings.protectedDevice = devices.toArray(
               new DeviceInfo[devices.size()]);

         // Process excluded devices
         recoveryLocationSettings.excludedDeviceKey = DeviceProcessor
               .processExcludedDevices(settings);

         return recoveryLocationSettings;
      });
   }

   /**
    * Saves inventory mappings. Operation doesn't preserve existing mappings. It replces all
    * existing mappings of saved type (folder, rp, network) for site, on which operation is
    * executed for protection mappings are added to production site, for recovery - to recovery site.
    * If mappings mapping data for some category is null or not set to be persisted, mappings of
    * this category are not affected.
    * @param settings settings
    * @param context request context
    * @return promise of mappings save operation result.
    */
   private Promise<Collection<DrData>> saveInventoryMappings(ProtectionSettings settings,
      SrmRequestContext context) {

      // With nothing to persist, no ServiceInstance lookup or mapping request is made and the
      // result is null.
      if (!shouldSaveMappings(settings)) {
         // If none of mappings types should be saved, return promise with null data
         return Promises.resolve(null);
      }

      SrmServersView view = (SrmServersView) context.view();

      Promise<ManagedObjectReference> serviceInstancePromise =
            getCorrectServiceInstanceRef(settings.getProtectionGroup(), view);

      return serviceInstancePromise.thenCompose(serviceInstance -> {

            Stream<DrData> saveFolderMappingsStream = Streams.empty();
            Stream<DrData> saveResourcePoolMappingsStream = Streams.empty();
            Stream<DrData> saveNetworkMappingsStream = Streams.empty();
            Stream<DrData> saveMappingsStream = Streams.empty();

            boolean isLocalMapping = isLocalMapping(context, serviceInstance);

            if (settings.getFolder() != null && settings.getFolder().isPersist()) {
               saveFolderMappingsStream = doSaveMapping(context, settings.getFolder().getSource(),
                     settings.getFolder().getTarget(), InventoryMappingType.Folder, isLocalMapping
               ).toStream();
            }

            if (settings.getResourcePool() != null && settings.getResourcePool().isPersist()) {
               Promise<Map<ManagedObjectReference, ManagedObjectReference>>
                     translatedResourcePoolsPromise =
                     translateComputeResources(new ManagedObjectReference[]{
                           settings.getResourcePool().getSource(),
                           settings.getResourcePool().getTarget()}, view);

               saveResourcePoolMappingsStream = translatedResourcePoolsPromise
                     .thenCompose(translatedResourcePools ->
                           doSaveMapping(context,
                                 translatedResourcePools.get(settings.getResourcePool().getSource()),
                                 translatedResourcePools.get(settings.getResourcePool().getTarget()),
                                 InventoryMappingType.ResourcePool, isLocalMapping
                           )
                     )
                     .toStream();
            }

            if (settings.getNetworks() != null) {
               for (Network network : settings.getNetworks()) {
                  if (network.isPersist()) {
                     // Each persisted network gets its own request. The requests are merged rather
                     // than chained, so they are not ordered relative to each other.
                     saveNetworkMappingsStream = saveNetworkMappingsStream.merge(
                           doSaveMapping(context,
                                 network.getSource(),
                                 network.getTarget(),
                                 InventoryMappingType.Network, isLocalMapping).toStream()
                     );
                  }
               }
            }

            // The merge starts from an empty stream, so categories that were skipped contribute
            // nothing. Collect resolves only after every dispatched mapping request has produced
            // its result.
            return saveMappingsStream.merge(
                  saveFolderMappingsStream,
                  saveResourcePoolMappingsStream,
                  saveNetworkMappingsStream
            )
               .collect();
         }
      );
   }

   private boolean shouldSaveMappings(ProtectionSettings settings) {

      boolean result = false;

      // This mirrors the persist checks in saveInventoryMappings. Any single category marked for
      // persistence is enough to trigger a save.
      if (settings.getFolder() != null && settings.getFolder().isPersist()) {
         result = true;
      } else if (settings.getResourcePool() != null && settings.getResourcePool().isPersist()) {
         result = true;
      } else if (settings.getNetworks() != null) {
         for (Network network : settings.getNetworks()) {
            if (network.isPersist()) {
               result = true;
               break;
            }
         }
      }

      return result;
   }

   private Promise<ManagedObjectReference> getCorrectServiceInstanceRef(
         ManagedObjectReference groupRef, SrmServersView view) {
      Promise<ProtectionGroup.State> statePromise = PCUtil
            .retrieveProperty(view, groupRef, "state");

      return statePromise.thenCompose(state -> {
         // analyze group state and choose appropriate server to do SI retrieval and translation
         Promise<SrmService> srmServicePromise;
         // The group state picks the server whose ServiceInstance is used. A protected-site group
         // uses the same site's service (false), and any other state uses the opposite site
         // (true).
         if (ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
            // for protected VM Group service is on the same site
            srmServicePromise = TopologyUtil.getSrmService(view, groupRef, false);
         } else {
            // for recovered VM Group service is on the opposed site
            srmServicePromise = TopologyUtil.getSrmService(view, groupRef, true);
         }
         return srmServicePromise
               .thenCompose(Service::getServiceInstance)
               .thenApply(ManagedObject::_getRef);
      });
   }

   private Promise<DrData> doSaveMapping(SrmRequestContext context,
         ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject,
         InventoryMappingType mappingType, boolean isLocalMapping) {
      InventoryMappingData mappingData = new InventoryMappingData();
      mappingData.setPrimaryObject(new MoRefData(primaryObject));
      mappingData.setSecondaryObject(new MoRefData(secondaryObject));

      InventoryMappingsSpecData spec = new InventoryMappingsSpecData();
      spec.setLocalServer(isLocalMapping);
      spec.setMappings(Arrays.asList(mappingData));
      // Existing mappings of this type are replaced, not merged, on the chosen server.
      spec.setExistingMappingsPreserved(false);
      spec.setMappingsType(mappingType);
      return context.dispatch(CREATE_MAPPINGS_URL, spec);
   }

   /**
    *
    * Navigates the vms cluster get its first host.
    *
    * @param view view.
    * @param moRefs MoRefs to translate.
    * @return promise of translated host.
    */
   private Promise<Map<ManagedObjectReference, ManagedObjectReference>>
   translateComputeResources(ManagedObjectReference[] moRefs, SrmServersView view) {
      Set<ManagedObjectReference> computeResources = new HashSet<>();
      Map<ManagedObjectReference, ManagedObjectReference> result = new HashMap<>();

      // Every input reference ends up as a key in the result, so callers can look up both source
      // and target. Non compute resources map to themselves, and a source equal to its target
      // collapses to one key.
      for (ManagedObjectReference moRef : moRefs) {
         if (ManagedObjectUtil.isOfType(moRef, ComputeResource.class)) {
            computeResources.add(moRef);
         } else {
            result.put(moRef, moRef);
         }
      }

      if (!computeResources.isEmpty()) {
         // The "host" property is read for all compute resources in a single retrieval.
         Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view,
               computeResources, new String[] {"host"});
         return pcResultPromise.thenApply(pcResult -> {
            for (ManagedObjectReference computeResource : computeResources) {
               ManagedObjectReference[] hostSystem = (ManagedObjectReference[]) pcResult
                     .getProperty(computeResource, "host");
               // ArrayUtils.isNotEmpty covers both a null and an empty "host" array. For a cluster
               // with hosts [h1, h2] the key maps to h1; a compute resource with no hosts maps to
               // itself.
               ManagedObjectReference host = ArrayUtils.isNotEmpty(hostSystem)
                     ? hostSystem[0] : computeResource;
               result.put(computeResource, host);
            }
            return result;
         });
      }
      return Promises.resolve(result);
   }

   private Promise<OperationResult>
   reconfigureProtection(ManagedObjectReference protectedVm,
         ProtectionSettings settings, SrmRequestContext context) {

      SrmServersView view = (SrmServersView)context.view();
      OperationResult result = new OperationResult();
      // The entity stays the VM the caller named, even when the task runs against its peer.
      result.setEntity(new MoRefData(protectedVm));

      // Reconfigure Recovery Location Settings can be done only if VM Group is in configured state
      // (it ensures that VM is on production site)
      return switchToPeerPvmIfNeeded(protectedVm, view, false).thenCompose((protectedVmToProcess) -> {
         Promise<Void> loginRemoteSitePromise = TopologyUtil.loginRemoteSite(view,
               protectedVmToProcess);

         // Make sure we are logged into remote site before reconfiguring VM protection.
         return TopologyUtil.getSrmService(view, protectedVmToProcess, false)
               .thenCombineCompose(loginRemoteSitePromise,
                     (service, aVoid) ->
               // Build recovery location settings.
               reconfigureRecoveryLocationSettings(settings, context, protectedVmToProcess, service));

      }).thenApply((task) -> {
         result.setTask(new MoRefData(task));

         return result;
      });
   }

   private Promise<ManagedObjectReference> reconfigureRecoveryLocationSettings(
         ProtectionSettings settings, SrmRequestContext context,
         ManagedObjectReference protectedVmToProcess, SrmService service) {
      return buildRecoveryLocationSettings(settings, context)
         .thenCompose(recoveryLocationSettings -> {
         ProtectedVm pvm = (ProtectedVm) service
               .createStub(protectedVmToProcess);

         // The stub call completes this promise with the reconfigure task reference.
         FuturePromise<ManagedObjectReference> future = new FuturePromise<>();
         pvm.reconfigureRecoveryLocationSettings(recoveryLocationSettings, future);
         return future;
      });
   }

   private Promise<OperationResult> repairPlaceholder(ManagedObjectReference protectedVm,
         ProtectionSettings settings, SrmServersView view) {

      OperationResult result = new OperationResult();
      result.setEntity(new MoRefData(protectedVm));

      // Repair Placeholder is done on recovered VM, while user can open edit dialog
      // on configured VM. So the referred VM should be switched to its peer.
      return switchToPeerPvmIfNeeded(protectedVm, view, true
            ).thenCompose(protectedVmToProcess -> {
         Promise<Void> loginRemoteSitePromise = TopologyUtil.loginRemoteSite(view,
               protectedVmToProcess);

         // Make sure we are logged into remote site before repairing the placeholder.
         return TopologyUtil.getSrmService(view, protectedVmToProcess, false)
               .thenCombineCompose(loginRemoteSitePromise,
                     (service, aVoid) ->
               // Get placeholder VM location
               LocationProcessor.processLocation(settings, view).thenCompose(location -> {
                  ProtectedVm pvm = (ProtectedVm) service.createStub(protectedVmToProcess);

                  FuturePromise<ManagedObjectReference> future = new FuturePromise<>();
                  // The placeholder location fields are passed positionally as host, resource
                  // pool, scratch datastore and folder.
                  pvm.repairPlaceholder(location.hostSystem, location.resourcePool,
                        location.scratchDatastore, location.folder, future);
                  return future.thenApply((task) -> {
                     result.setTask(new MoRefData(task));

                     return result;
                  });
               })
               );
      });
   }

   /**
    * Switches protected VM to peer one if needed.
    *
    * @param protectedVm protect VM which might have to be switched to peer one.
    * @param view view
    * @param invertVmIfInProtectedSiteState in order to shorten amount of code invert protected
    *                VM if vm group is in Protected sate
    * @return promise with either protected VM or its peer depending on the settings
    */
   private Promise<ManagedObjectReference> switchToPeerPvmIfNeeded(
         ManagedObjectReference protectedVm, SrmServersView view,
         boolean invertVmIfInProtectedSiteState) {

      // State and peer reference are fetched together, so the decision uses one snapshot of both.
      Promise<PcResult> propertiesPromise = PCUtil.retrieveProperties(view, protectedVm,
            new String[]{"state", PROTECTED_VM.PEER_.PROTECTED_VM});

      return propertiesPromise.thenApply(pcResult -> {
         ProtectedVm.State state = (ProtectedVm.State) pcResult.getProperty(protectedVm, "state");
         ManagedObjectReference peerProtectedVm =
               (ManagedObjectReference) pcResult.getProperty(protectedVm,
                     PROTECTED_VM.PEER_.PROTECTED_VM);

         // The peer is returned when the VM's protected-site state equals the flag. Reconfigure
         // passes false, so a VM not in protected-site state is swapped for its peer. Repair
         // passes true, so a VM in protected-site state is swapped for its peer.
         if (ProtectionGroupUtil.isProtectedVmInProtectedSiteState(state)
               == invertVmIfInProtectedSiteState) {
            return peerProtectedVm;
         }

         return protectedVm;
      });
   }

   protected boolean isLocalMapping(SrmRequestContext context,
         ManagedObjectReference siMoRef) {
      // Compare GUIDs of extension's server and Service Instance of the selected VM Group.
      // So we compare the appropriate local and remote server.
      return siMoRef.getServerGuid().equals(((SrmServer) context.extServer()).guid());
   }
}
