/*
 * Builds the protection settings used when configuring protection for a VM, and returns them
 * through a managed task. handle picks a path from the reference type: a plain production VM, or
 * an already protected VM. For a protected VM, the group and the protected VM are first swapped
 * for their peers when they are not on the protected side, and the production and placeholder VMs
 * are then read from it. getProtectionSettings runs parallel property, storage, site-name, mode
 * and recommendation lookups and joins them. It then starts a second round of folder, network,
 * compute resource, device and friendly-path lookups before filling one ProtectionSettings; the
 * protected-VM and placeholder lookups resolve to null when those VMs are absent.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.datastores.DatastoreCache;
import com.vmware.dr.client.shared.datastores.DatastoreUtil;
import com.vmware.dr.client.shared.datastores.data.VmStorageData;
import com.vmware.dr.client.shared.siteName.data.PairSitesNames;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.vms.actions.data.ConfigureProtectionObjectType;
import com.vmware.srm.client.groups.vms.actions.data.Device;
import com.vmware.srm.client.groups.vms.actions.data.Location;
import com.vmware.srm.client.groups.vms.actions.data.Network;
import com.vmware.srm.client.groups.vms.actions.data.ProtectionSettings;
import com.vmware.srm.client.groups.vms.actions.data.VmConfigureProtectionMode;
import com.vmware.srm.client.groups.vms.actions.data.VmLocationData;
import com.vmware.srm.client.groups.vms.actions.data.VmProtectionSettingsRequestData;
import com.vmware.srm.client.groups.vms.protection.ProtectedVmStatus;
import com.vmware.srm.client.groups.vms.protection.VmProtectionInfo;
import com.vmware.srm.client.groups.vms.protectionstatus.VmProtectionInfoFactory;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.exceptions.PartialResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.pc.utils.PcResultErrorHandlers;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handle casts its DrData input to this request type, so the two must stay in step.
 */
@DrInputType(VmProtectionSettingsRequestData.class)
public class VmProtectionSettingsDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER =
            LoggerFactory.getLogger(VmProtectionSettingsDataHandler.class);

   @Override
   public Promise<MoRefData> handle(final DrData input, final SrmRequestContext context) {
      VmProtectionSettingsRequestData data = (VmProtectionSettingsRequestData) input;
      Supplier<Promise<ProtectionSettings>> taskResultSupplier;

      // Only the exact type string "VirtualMachine" takes the unprotected path; a reference of any
      // other type is treated as a protected VM and read through its protected VM properties.
      if (data.getVmRef().getType().equals("VirtualMachine")) {
         // The lambdas defer the lookups, so no request is made until the managed task invokes the
         // supplier.
         taskResultSupplier = () -> getVmProtectionSettings(data.getVmRef(),
                                                            data.getGroupRef(),
                                                            context);
      } else {
         taskResultSupplier = () -> getProtectedVmProtectionSettings(data.getVmRef(),
                                                                     data.getGroupRef(),
                                                                     context);
      }

      return Promises.resolve(new MoRefData(
                  TaskUtil.toManagedTask(taskResultSupplier)));
   }

   /**
    * An unprotected VM has no protected VM or placeholder yet, so both are passed as null; the
    * same VM serves as context object and production VM, which makes getVmConfigureProtectionMode
    * resolve to InitialProtection.
    */
   private Promise<ProtectionSettings> getVmProtectionSettings(ManagedObjectReference productionVm,
                                                               ManagedObjectReference group, SrmRequestContext context) {
      // The group is first swapped for its peer if it is not in protected-site state, so later
      // lookups use the protected-side group.
      return getProtectionGroupFromProtectedSite(group, context.view())
            .thenCompose(
                  protectionGroup -> getProtectionSettings(protectionGroup, productionVm,
                        productionVm, null, null, (SrmServersView) context.view(), context));
   }

   /**
    * The caller's reference stays the context object, while the protected VM used for lookups may
    * be its peer on the protected site.
    */
   private Promise<ProtectionSettings> getProtectedVmProtectionSettings(
         ManagedObjectReference protectedVm, ManagedObjectReference group,
         SrmRequestContext context) {
      SrmServersView view = (SrmServersView) context.view();
      // The group and protected VM resolutions run in parallel; thenCombineCompose continues only
      // once both have values.
      Promise<ManagedObjectReference> groupPromise =
            getProtectionGroupFromProtectedSite(group, view);
      Promise<ManagedObjectReference> protectedVmPromise =
            getProtectedVmFromProtectedSite(protectedVm, view);

      return groupPromise.thenCombineCompose(protectedVmPromise, (pgRef, protectedVmRef) -> {
         // The production VM comes from the protected VM's vmInfo.vm property; the placeholder may
         // resolve to null when placeholderVmInfo is unset.
         Promise<ManagedObjectReference> productionVmPromise = getProductionVm(protectedVmRef, view);
         Promise<ManagedObjectReference> placeholderVmPromise =
               getPlaceholderVm(protectedVmRef, view);

         return productionVmPromise.thenCombineCompose(placeholderVmPromise,
               (productionVm, placeholderVm) -> getProtectionSettings(pgRef, protectedVm,
                     productionVm, protectedVmRef, placeholderVm, view, context));
      });
   }

   /**
    * group, contextVm and productionVm must be non-null because their server guid or constructor
    * is used directly. A null protectedVm means initial protection, and a null placeholderVm skips
    * every placeholder lookup.
    */
   private Promise<ProtectionSettings> getProtectionSettings(ManagedObjectReference group,
         ManagedObjectReference contextVm, ManagedObjectReference productionVm,
         ManagedObjectReference protectedVm, ManagedObjectReference placeholderVm,
         SrmServersView view, SrmRequestContext context) {
      // The production VM's vCenter is found by its server guid; its service later backs the
      // production datastore cache.
      Promise<VcServer> prodVcPromise = view.getVcBy(productionVm.getServerGuid());
      // Resolving to null when there is no placeholder keeps the joined result shape the same; the
      // null is checked again before a cache is built.
      Promise<VcServer> placeholderVcPromise =
            placeholderVm != null
                    ? view.getVcBy(placeholderVm.getServerGuid())
                    : Promises.resolve(null);
      // materialize wraps success or failure in a PromiseResult, so the join below can check
      // isSuccessful and fall back to null storage data instead of depending on this lookup.
      Promise<PromiseResult<VmStorageData[]>> prodVmStorageDataPromise =
            DatastoreUtil.getVmsStorageData(new ManagedObjectReference[] { productionVm },
            (VcServersView) context.view()).materialize();
      Promise<PromiseResult<VmStorageData[]>> placeholderVmStorageDataPromise =
            placeholderVm == null
                    ? Promises.<VmStorageData[]>resolve(null).materialize()
                    : DatastoreUtil.getVmsStorageData(new ManagedObjectReference[] { placeholderVm },
                    (VcServersView) context.view()).materialize();
      // The name becomes the location name, the path feeds the friendly path, and the template
      // flag and parent vApp decide the object type.
      Promise<PcResult> productionVmPropertiesPromise =
            PCUtil.retrieveProperties(view, productionVm, new String[] { "name",
                                                                         VIRTUAL_MACHINE.SUMMARY_.CONFIG_.VM_PATH_NAME,
                                                                         VIRTUAL_MACHINE.CONFIG_.TEMPLATE,
                                                                         "parentVApp" });
      Promise<PcResult> protectedVmPropertiesPromise =
            protectedVm == null
                    ? Promises.resolve(null)
                    : PCUtil.retrieveProperties(view, protectedVm,
                          new String[] { PROTECTED_VM.RECOVERY_LOCATION_SETTINGS_.CHANGE_VERSION });
      Promise<PcResult> placeholderVmPropertiesPromise =
            placeholderVm == null
                    ? Promises.resolve(null)
                    : PCUtil.retrieveProperties(view, placeholderVm,
                          new String[] { VIRTUAL_MACHINE.SUMMARY_.CONFIG_.VM_PATH_NAME, });
      // The mode depends on whether a protected VM and placeholder exist, and on the protected
      // VM's status.
      Promise<VmConfigureProtectionMode> configureProtectionModePromise =
            getVmConfigureProtectionMode(view, group, protectedVm, placeholderVm);
      // Site names come from another handler dispatched by name through the context, with no
      // input.
      Promise<PairSitesNames> pairSitesNamesPromise = context.dispatch("getVcSiteNames", null);
      Promise<InventoryMapper.MappingRecommendation> recommendationPromise =
            RecommendationProcessor.getRecommendation(productionVm, group, view);

      // All ten lookups are joined; each result is read back by passing its own promise to the
      // accessor.
      return Promises
            .all(prodVcPromise,
                  placeholderVcPromise,
                  prodVmStorageDataPromise,
                  placeholderVmStorageDataPromise,
                  productionVmPropertiesPromise,
                  protectedVmPropertiesPromise,
                  placeholderVmPropertiesPromise,
                  configureProtectionModePromise,
                  pairSitesNamesPromise,
                  recommendationPromise)
            .thenCompose(resultAccessor -> {
               // The production vCenter must resolve to a non-null server, since service() is
               // called on it unconditionally.
               final DatastoreCache prodDsCache =
                     new DatastoreCache(resultAccessor.getResult(prodVcPromise)
                           .service());
               // Without a placeholder vCenter there is no placeholder cache, and the placeholder
               // friendly path falls back to the raw path.
               final DatastoreCache placeholderDsCache =
                     resultAccessor.getResult(placeholderVcPromise) != null
                             ? new DatastoreCache(resultAccessor
                                   .getResult(placeholderVcPromise).service())
                             : null;
               final PromiseResult<VmStorageData[]> prodVmStorageDataResult =
                     resultAccessor.getResult(prodVmStorageDataPromise);
               // A single VM was requested, so only element 0 is used; a failed lookup, a null
               // array or an empty array all give null.
               final VmStorageData prodVmStorageData =
                     prodVmStorageDataResult.isSuccessful()
                          && ArrayUtils.isNotEmpty(prodVmStorageDataResult.getResult())
                             ? prodVmStorageDataResult.getResult()[0]
                             : null;
               final PromiseResult<VmStorageData[]> placeholderVmStorageDataResult =
                     resultAccessor.getResult(placeholderVmStorageDataPromise);
               final VmStorageData placeholderVmStorageData =
                     placeholderVmStorageDataResult.isSuccessful()
                          && ArrayUtils.isNotEmpty(placeholderVmStorageDataResult.getResult())
                             ? placeholderVmStorageDataResult.getResult()[0]
                             : null;
               final PcResult productionVmProperties =
                     resultAccessor.getResult(productionVmPropertiesPromise);
               final PcResult protectionVmProperties =
                     resultAccessor.getResult(protectedVmPropertiesPromise);
               final PcResult placeholderVmProperties =
                     resultAccessor.getResult(placeholderVmPropertiesPromise);
               final VmConfigureProtectionMode mode =
                     resultAccessor.getResult(configureProtectionModePromise);
               final PairSitesNames pairSitesNames = resultAccessor.getResult(pairSitesNamesPromise);
               final InventoryMapper.MappingRecommendation mappingRecommendation =
                     resultAccessor.getResult(recommendationPromise);

               String locationName = productionVmProperties.tryGetProperty(productionVm,
                     "name", PcResultErrorHandlers.checkNoPermissionError());
               String productionVmPath = productionVmProperties.tryGetProperty(productionVm,
                     VIRTUAL_MACHINE.SUMMARY_.CONFIG_.VM_PATH_NAME, PcResultErrorHandlers.checkNoPermissionError());
               // getConfigureProtectionObjectType unboxes this flag, so it needs a non-null value
               // here.
               Boolean productionVmTemplate = productionVmProperties.tryGetProperty(
                       productionVm, VIRTUAL_MACHINE.CONFIG_.TEMPLATE, PcResultErrorHandlers.checkNoPermissionError());
               ManagedObjectReference productionVmParentVapp = productionVmProperties.tryGetProperty(
                       productionVm, "parentVApp", PcResultErrorHandlers.checkNoPermissionError());

               // The placeholder path stays null unless a placeholder exists and the property
               // could be read.
               String placeholderVmPath = null;
               if (placeholderVm != null) {
                  placeholderVmPath = placeholderVmProperties.tryGetProperty(placeholderVm,
                        VIRTUAL_MACHINE.SUMMARY_.CONFIG_.VM_PATH_NAME, PcResultErrorHandlers.checkNoPermissionError());
               }
               // The localized "not found" text stands in for a missing path; with no storage data
               // it also becomes the friendly placeholder path below.
               if (placeholderVmPath == null) {
                  placeholderVmPath =
                        GroupL10N.localize("nameNotFound.lowercase");
               }

               // Starts empty so a first protection carries no version; it is copied into settings
               // only in Reconfigure mode.
               String protectedVmChangeVersion = "";
               if (protectedVm != null) {
                  protectedVmChangeVersion = protectionVmProperties.tryGetProperty(
                        protectedVm,
                        PROTECTED_VM.RECOVERY_LOCATION_SETTINGS_.CHANGE_VERSION,
                        PcResultErrorHandlers.checkNoPermissionError());
               }

               // Return the result based on the data that has been retrieved
               VmLocationData location = new VmLocationData();
               // The location object is filled now, and its friendly paths are added after the
               // second join.
               location.setName(locationName);
               location.setProductionVmPath(productionVmPath);
               location.setPlaceholderVmPath(placeholderVmPath);
               // The placeholder reference is wrapped only when present; otherwise the location
               // carries null.
               location.setPlaceholderVm(placeholderVm == null ? null : new MoRefData(placeholderVm));
               // reversing site names when the group belongs to the peer site
               boolean sameDirectionGroup = Objects.equals(
                       ((SrmServer) context.extServer()).guid(), group.getServerGuid());
               // Example: if the group's server guid equals this request's SRM server guid, the
               // local site is the protected site and the remote site is the recovery site;
               // otherwise the two names are swapped.
               location.setProtectedSite(sameDirectionGroup
                       ? pairSitesNames.getLocalSiteName()
                       : pairSitesNames.getRemoteSiteName());
               location.setRecoverySite(sameDirectionGroup
                       ? pairSitesNames.getRemoteSiteName()
                       : pairSitesNames.getLocalSiteName());

               ProtectionSettings settings = new ProtectionSettings();
               // The group recorded here is the protected-side group resolved earlier, not
               // necessarily the one in the request.
               settings.setProtectionGroup(new MoRefData(group));
               // The context object is the reference the caller passed, even when lookups used its
               // peer.
               settings.setContextObject(new MoRefData(contextVm));
               settings.setLocation(location);
               settings.setMode(mode);
               // Example: mode InitialProtection leaves the change version unset; mode Reconfigure
               // copies the protected VM's recovery location change version.
               if (VmConfigureProtectionMode.Reconfigure.equals(mode)) {
                  settings.setChangeVersion(protectedVmChangeVersion);
               }

               // The type is fixed before the branch below, which uses it to choose between host
               // and resource pool placement.
               settings.setType(getConfigureProtectionObjectType(productionVmTemplate,
                     productionVmParentVapp));

               // Without production storage data the raw vmPathName is used as is; with it, the
               // path is turned into a friendly folder name through the datastore cache.
               Promise<PromiseResult<String>> prodVmFriendlyPathPromise =
                     prodVmStorageData == null
                            ? Promises.<String>resolve(productionVmPath).materialize()
                            : DatastoreUtil.getFolderFriendlyNameByPath(
                                  prodDsCache,
                                  prodVmStorageData.getVmConfigDatastoreRef(),
                                  productionVmPath).materialize();
               // The placeholder needs both storage data and a datastore cache for the friendly
               // lookup; if either is missing, the raw or localized placeholder path is used.
               Promise<PromiseResult<String>> placeholderVmFriendlyPathPromise =
                     placeholderVmStorageData == null || placeholderDsCache == null
                             ? Promises.<String>resolve(placeholderVmPath).materialize()
                             : DatastoreUtil.getFolderFriendlyNameByPath(placeholderDsCache,
                                   placeholderVmStorageData.getVmConfigDatastoreRef(),
                                   placeholderVmPath).materialize();

               // join subrequest promises
               Promise<Location> folderLocationPromise = LocationProcessor.getFolder(
                     view, group.getServerGuid(), productionVm, protectedVm,
                     placeholderVm, mappingRecommendation);
               // Networks, like the folder, are resolved against the group's server using the
               // mapping recommendation.
               Promise<Network[]> networksPromise = LocationProcessor.getNetworks(view,
                     group.getServerGuid(), productionVm, protectedVm, placeholderVm,
                     mappingRecommendation);

               // Holds the host location for templates or the resource pool location for other
               // objects.
               Promise<Location> computeResourceLocationPromise;
               // this Promise is for CR object translation
               Promise<ManagedObjectReference> translatedComputeResourcePromise;
               // Templates are placed on a compute resource, so no translation is needed and the
               // translated value resolves to null.
               if (settings.getType().equals(ConfigureProtectionObjectType.Template)) {
                  computeResourceLocationPromise = LocationProcessor.getComputeResource(
                        view, group.getServerGuid(), productionVm, protectedVm,
                        placeholderVm, mappingRecommendation);
                  translatedComputeResourcePromise = Promises.resolve((ManagedObjectReference) null);
               } else {
                  // For VMs and vApps the location is a resource pool.
                  computeResourceLocationPromise = LocationProcessor.getResourcePool(
                        view, group.getServerGuid(), productionVm, protectedVm,
                        placeholderVm, mappingRecommendation);
                  // Chained on the pool lookup, so translation waits for it; a null location or
                  // target skips translation and yields null.
                  translatedComputeResourcePromise = computeResourceLocationPromise.thenCompose(computeResource -> {
                     if (computeResource != null &&
                             computeResource.getTarget() != null) {
                        return translateComputeResource(computeResource.getTarget(), view);
                     } else {
                        return Promises.resolve((ManagedObjectReference) null);
                     }
                  });
               }
               final Promise<Device[]> devicesPromise;
               // Devices are fetched for every mode except RepairPlaceholder, where the slot
               // resolves to null and is never copied into settings.
               if (!settings.getMode().equals(VmConfigureProtectionMode.RepairPlaceholder)) {
                  devicesPromise = DeviceProcessor.getDevices(view, prodDsCache, group,
                                                              productionVm, protectedVm);
               } else {
                  devicesPromise = Promises.resolve(null);
               }

               // The second join waits for all seven sub-lookups before the settings are
               // completed.
               return Promises.all(prodVmFriendlyPathPromise,
                                   placeholderVmFriendlyPathPromise,
                                   folderLocationPromise,
                                   networksPromise,
                                   computeResourceLocationPromise,
                                   devicesPromise,
                                   translatedComputeResourcePromise)
                              .thenApply(locationAccessor -> {
                     Location folderLocation = locationAccessor.getResult(folderLocationPromise);
                     Network[] networks = locationAccessor.getResult(networksPromise);
                     Location computeResourceLocation = locationAccessor.getResult(computeResourceLocationPromise);
                     Device[] devices = locationAccessor.getResult(devicesPromise);
                     final ManagedObjectReference translatedComputeResource =
                             locationAccessor.getResult(translatedComputeResourcePromise);

                     final PromiseResult<String> prodVmFriendlyPathResult =
                           locationAccessor.getResult(prodVmFriendlyPathPromise);
                     final PromiseResult<String> placeholderVmFriendlyPathResult =
                           locationAccessor.getResult(placeholderVmFriendlyPathPromise);
                     // A failed friendly path lookup falls back to the raw path already stored in
                     // the location.
                     location.setFriendlyProductionVmPath(
                           prodVmFriendlyPathResult.isSuccessful()
                                 ? prodVmFriendlyPathResult.getResult()
                                 : location.getProductionVmPath());
                     // Same fallback for the placeholder, whose raw path may be the localized "not
                     // found" text.
                     location.setFriendlyPlaceholderVmPath(
                           placeholderVmFriendlyPathResult.isSuccessful()
                                 ? placeholderVmFriendlyPathResult.getResult()
                                 : location.getPlaceholderVmPath());

                     settings.setFolder(folderLocation);
                     settings.setNetworks(networks);

                     // The type decides which field receives the compute resource location: host
                     // for templates, resource pool otherwise.
                     if (settings.getType().equals(ConfigureProtectionObjectType.Template)) {
                        settings.setHost(computeResourceLocation);
                     } else {
                        settings.setResourcePool(computeResourceLocation);
                        // The translated reference is attached only when both the pool location
                        // and its translation exist.
                        if (computeResourceLocation != null && translatedComputeResource != null) {
                           settings.getResourcePool().setNotTranslatedTarget(new MoRefData(
                                    translatedComputeResource));
                        }
                     }
                     // RepairPlaceholder returns without setting devices.
                     if (settings.getMode().equals(VmConfigureProtectionMode.RepairPlaceholder)) {
                        return settings;
                     }
                     settings.setDevices(devices);

                     return settings;
                  });
            });
   }

   /**
    * Checks in order: a template wins even inside a vApp, then a parent vApp gives VApp, and
    * anything else is Vm. Example: template true with a parent vApp gives Template.
    */
   private ConfigureProtectionObjectType
      getConfigureProtectionObjectType(final Boolean productionVmTemplate,
            final ManagedObjectReference productionVmParentVapp) {
      if (productionVmTemplate) {
         return ConfigureProtectionObjectType.Template;
      } else if (productionVmParentVapp != null) {
         return ConfigureProtectionObjectType.VApp;
      } else {
         return ConfigureProtectionObjectType.Vm;
      }
   }

   /**
    * No protected VM means InitialProtection. Otherwise the status of the first returned VM info
    * decides: placeholder creation error, deleted placeholder or missing mapping give
    * RepairPlaceholder, and any other status gives Reconfigure.
    */
   private Promise<VmConfigureProtectionMode> getVmConfigureProtectionMode(SrmServersView view,
         ManagedObjectReference group, final ManagedObjectReference protectedVm, final ManagedObjectReference placeholderVm) {
      if (protectedVm == null) {
         return Promises.resolve(VmConfigureProtectionMode.InitialProtection);
      } else {
         // protectedVm != null
         final VmProtectionInfoFactory vmInfoFactory = new VmProtectionInfoFactory(view);
         // The factory is built from this view and queried for the one protected VM in the group.
         final Promise<PartialResult<VmProtectionInfoFactory.Result, Exception>> pvmResultPromise =
               vmInfoFactory.getProtectedVmProtectionInfo(group, protectedVm);

         return pvmResultPromise.thenApply(pvmResult -> {
            final VmProtectionInfoFactory.Result nestedResult = pvmResult.result;
            // Only the first entry is examined, since a single protected VM was requested.
            if ((nestedResult != null) && (! nestedResult.vmInfos.isEmpty())) {
               final VmProtectionInfo info = nestedResult.vmInfos.get(0);
               final ProtectedVmStatus pvmStatus = info.getStatusProvider().getStatus();

               switch (pvmStatus) {
                  case placeholderCreationError: // fall through
                  case placeholderVmDeleted: // fall through
                  case missingMapping:
                     return VmConfigureProtectionMode.RepairPlaceholder;
                  default:
                     return VmConfigureProtectionMode.Reconfigure;
               }
            } else {
               // With no VM info, a reported error is rethrown wrapped in a RuntimeException
               // instead of being turned into a mode.
               if (pvmResult.error != null) {
                  // this should not happen in normal case -- if pvmResult.error is not null,
                  // pvmResult.result should be null which was handled in earlier `if`
                  throw new RuntimeException(pvmResult.error);
               } else {
                  // With neither info nor error, a missing placeholder means RepairPlaceholder; an
                  // existing one means Reconfigure.
                  if (placeholderVm == null) {
                     return VmConfigureProtectionMode.RepairPlaceholder;
                  } else {
                     return VmConfigureProtectionMode.Reconfigure;
                  }
               }


            }
         });
      }
   }

   /*
    * A compute resource is translated to its first host, if it has any;
    * any other object is returned as it is.
    */
   private Promise<ManagedObjectReference> translateComputeResource(
         ManagedObjectReference crRef, ServersView view) {
      // Any reference that is not a ComputeResource, such as a resource pool, is returned
      // unchanged with no property lookup.
      if (!ManagedObjectUtil.isOfType(crRef, ComputeResource.class)) {
         return Promises.resolve(crRef);
      }

      // Reads the compute resource's host array; a null or empty array makes the compute resource
      // itself the result.
      final Promise<ManagedObjectReference[]> hostSystemsPromise =
            PCUtil.retrieveProperty(view, crRef, "host");

      return hostSystemsPromise.thenApply(hostSystems -> {
         return ArrayUtils.isNotEmpty(hostSystems)
               ? hostSystems[0]
               : crRef;
      });
   }

   /**
    * This method is used to detect the reverse replication direction. If the
    * input protectedVm is in a protected site state, this method returns the
    * input directly. Otherwise, it will return the peer protectedVm.
    */
   private Promise<ManagedObjectReference> getProtectedVmFromProtectedSite(
         final ManagedObjectReference protectedVm, ServersView view) {
      // State and peer are read in one call so both come from the same result.
      Promise<PcResult> protectedVmPropertiesPromise = PCUtil.retrieveProperties(
            view,
            protectedVm,
            new String[] { "state", PROTECTED_VM.PEER_.PROTECTED_VM });
      return protectedVmPropertiesPromise.thenApply(pcResult -> {
         final ManagedObjectReference peerProtectedVm = (ManagedObjectReference) pcResult
               .getProperty(protectedVm, PROTECTED_VM.PEER_.PROTECTED_VM);
         final ProtectedVm.State state = (ProtectedVm.State) pcResult
               .getProperty(protectedVm, "state");
         // When the protected VM is not in protected-site state, the peer protected VM is returned
         // instead of the input.
         if (!ProtectionGroupUtil.isProtectedVmInProtectedSiteState(state)) {
            return peerProtectedVm;
         }
         return protectedVm;
      });
   }

   /**
    * This method is used to detect the reverse replication direction. If the
    * input groupRef is in a protected site state, this method returns the
    * input directly. Otherwise, it will return the peer groupRef.
    */
   private Promise<ManagedObjectReference> getProtectionGroupFromProtectedSite(
         ManagedObjectReference groupRef, ServersView view) {
      // State and peer group are fetched together, so one round trip decides which group to
      // return.
      Promise<PcResult> propertiesPromise = PCUtil.retrieveProperties(
            view,
            groupRef,
            new String[] { "state", VM_PROTECTION_GROUP.PEER_.GROUP});
      return propertiesPromise.thenApply(pcResult -> {
         final ManagedObjectReference peerGroupRef = (ManagedObjectReference) pcResult
               .getProperty(groupRef, VM_PROTECTION_GROUP.PEER_.GROUP);
         final ProtectionGroup.State state = (ProtectionGroup.State) pcResult
               .getProperty(groupRef, "state");
         // Not in protected-site state means the request came from the other side, so the peer
         // group is returned.
         if (!ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state)) {
            return peerGroupRef;
         }
         return groupRef;
      });
   }

   private Promise<ManagedObjectReference>
         getProductionVm(final ManagedObjectReference protectedVm, ServersView view) {
      // Reads the production VM directly from the protected VM's vmInfo.vm property.
      return PCUtil.retrieveProperty(view, protectedVm, PROTECTED_VM.VM_INFO_.VM);
   }

   private Promise<ManagedObjectReference> getPlaceholderVm(
         final ManagedObjectReference protectedVm, ServersView view) {
      // A null protected VM yields a null placeholder without any property request.
      if (protectedVm == null) {
         return Promises.<ManagedObjectReference>resolve(null);
      }

      // placeholderVmInfo and its vm are requested together; when the info is null, null is
      // returned rather than reading the nested vm.
      return PCUtil.retrieveProperties(view, protectedVm, new String[] {
                     "placeholderVmInfo",
                     PROTECTED_VM.PLACEHOLDER_VM_INFO_.VM })
                   .thenApply(pcResult -> {
            final ProtectedVm.PlaceholderVmInfo vmInfo = (ProtectedVm.PlaceholderVmInfo) pcResult.getProperty(protectedVm,
                  "placeholderVmInfo");
            if (vmInfo == null) {
               return null;
            } else {
               return (ManagedObjectReference) pcResult
                     .getProperty(protectedVm, PROTECTED_VM.PLACEHOLDER_VM_INFO_.VM);
            }
         });
   }

}
