/*
 * Validates the protection settings sent for a VM or template and resolves to a ValidationResult
 * whose entity is the settings' context object. handle runs the checks in a fixed order: folder,
 * datacenter folder, resource pool, host, devices, networks, then uplink port groups. It stops at
 * the first failure, which failValidation turns into a localized fault with result false. The
 * first four checks are synchronous, while the device check waits on a server setting and the
 * uplink check on a lookup, so the later checks are chained with thenCompose. MutableObject and
 * MutableInt holders let the device and network checks report which item failed.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.utils.NetworkUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.groups.vms.actions.data.ConfigureProtectionObjectType;
import com.vmware.srm.client.groups.vms.actions.data.Device;
import com.vmware.srm.client.groups.vms.actions.data.Location;
import com.vmware.srm.client.groups.vms.actions.data.Network;
import com.vmware.srm.client.groups.vms.actions.data.ProtectionSettings;
import com.vmware.srm.client.infrastructure.commonData.ValidationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.lang.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handle casts its input to ProtectionSettings without a check, so this handler depends on being
 * given only that type.
 */
@DrInputType(ProtectionSettings.class)
public class VmProtectionValidationDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(VmProtectionValidationDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      ProtectionSettings settings = (ProtectionSettings) input;
      ValidationResult result = new ValidationResult();
      // Set before any check so that both failed and passed results name the same entity.
      result.setEntity(settings.getContextObject());
      if (!validateFolder(settings)) {
         String message = GroupL10N.localize("vm.configureProtection.folderNotConfigured");
         return failValidation(result, message);
      }
      // Runs only after validateFolder has passed, so the folder target is known to be non-null
      // here; a target accepted by validateFolder can still fail this check.
      if (isDatacenterFolderDetected(settings.getFolder())) {
         String message = GroupL10N.localize("vm.configureProtection.datacenterFolderDetected.error");
         return failValidation(result, message);
      }
      if (!validateResourcePool(settings)) {
         String message = GroupL10N.localize("vm.configureProtection.resourcePoolNotConfigured");
         return failValidation(result, message);
      }
      if (!validateHost(settings)) {
         String message = GroupL10N.localize("vm.configureProtection.hostNotConfigured");
         return failValidation(result, message);
      }


      // Filled by validateDevices with the label of the first failing device, and left empty when
      // the devices pass.
      MutableObject label = new MutableObject();
      // The view is cast to SrmServersView because the auto-detach lookup takes that type; the
      // uplink check below takes the plain ServersView.
      return validateDevices(settings, label, (SrmServersView) context.view()).thenCompose(devicesResult -> {
         if (!devicesResult) {
            String message = GroupL10N.localize("vm.configureProtection.deviceNotConfigured", label.toString());
            return failValidation(result, message);
         }
         // Starts at 0 and is set by validateNetworks to the index of the first network whose
         // target is missing or not a network type.
         MutableInt index = new MutableInt();
         if (!validateNetworks(settings, index)) {
            String message = GroupL10N.localize("vm.configureProtection.networkNotConfigured", index.toString());
            return failValidation(result, message);
         }
         // Reached only when validateNetworks has passed, so every network target collected here
         // is non-null and of a network type.
         return isUplinkDetected(settings.getNetworks(), context.view()).thenCompose(isUplinkDetected -> {
            if (isUplinkDetected) {
               String uplinkMessage = GroupL10N.localize("vm.configureProtection.uplinkDVSdetected.error");
               return failValidation(result, uplinkMessage);
            }

            result.setResult(true);
            return Promises.resolve(result);
         });
      });


   }

   /**
    * Mutates the shared result and returns it in an already resolved promise, so synchronous and
    * chained failures reach the caller in the same shape.
    */
   private Promise<ValidationResult> failValidation(ValidationResult result, String message) {
      result.setError(DrFaultImpl.from(message));
      result.setResult(false);
      LOGGER.warn("VM protection validation failed " + message);
      return Promises.resolve(result);
   }

   /**
    * Accepts a target whose VMODL type resolves to Folder, Datacenter or a subtype of either; a
    * missing target fails.
    */
   private boolean validateFolder(ProtectionSettings settings) {
      if (settings.getFolder().getTarget() != null) {
         Class<?> folderClass = VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(settings.getFolder().getTarget().getType()).getTypeClass();
         return Folder.class.isAssignableFrom(folderClass) || Datacenter.class.isAssignableFrom(folderClass);
      }
      return false;
   }

   private boolean isDatacenterFolderDetected(Location folder) {
      return ManagedObjectUtil.isDatacenterFolder(folder.getTarget());
   }

   /**
    * Templates skip this check. Otherwise the target must exist and be a ResourcePool,
    * ComputeResource or HostSystem, so a HostSystem target returns true and a Folder target
    * returns false.
    */
   private boolean validateResourcePool(ProtectionSettings settings) {
      if (settings.getType() == ConfigureProtectionObjectType.Template) {
         return true;
      }
      if (settings.getResourcePool().getTarget() == null) {
         return false;
      }
      Class<?> rpClass = VmodlTypeMap.Factory.getTypeMap()
         .getVmodlType(settings.getResourcePool().getTarget().getType()).getTypeClass();
      if (!ResourcePool.class.isAssignableFrom(rpClass) && !ComputeResource.class.isAssignableFrom(rpClass)
         && !HostSystem.class.isAssignableFrom(rpClass)) {
         return false;
      }
      return true;
   }

   /**
    * The inverse of validateResourcePool: only templates are checked here. Unlike the resource
    * pool, a missing host target is accepted, and a target that is set must be a HostSystem or a
    * ComputeResource.
    */
   private boolean validateHost(ProtectionSettings settings) {
      if (settings.getType() != ConfigureProtectionObjectType.Template) {
         return true;
      }
      if (settings.getHost().getTarget() == null) {
         return true;
      }
      Class<?> rpClass = VmodlTypeMap.Factory.getTypeMap().getVmodlType(settings.getHost().getTarget().getType())
         .getTypeClass();


      if (!HostSystem.class.isAssignableFrom(rpClass) && !ComputeResource.class.isAssignableFrom(rpClass)) {
         return false;
      }
      return true;
   }


   /**
    * A null or empty network array passes. Otherwise the first network with a null target or a
    * non-Network type ends the loop; for networks with indexes 0 and 1 where only index 1 targets
    * a Folder, index becomes 1.
    */
   private boolean validateNetworks(ProtectionSettings settings, MutableInt index) {
      if (ArrayUtils.isEmpty(settings.getNetworks())) {
         return true;
      }

      for (Network network : settings.getNetworks()) {
         if (network.getTarget() == null) {
            index.setValue(network.getIndex());
            return false;
         }
         Class<?> targetClass = VmodlTypeMap.Factory.getTypeMap().getVmodlType(network.getTarget().getType())
            .getTypeClass();
         if (com.vmware.vim.binding.vim.Network.class.isAssignableFrom(targetClass)) {
            continue;
         } else {
            index.setValue(network.getIndex());
            return false;
         }
      }

      return true;
   }

   /**
    * Collecting into a set drops duplicate targets, so NetworkUtil receives each distinct target
    * once.
    */
   private Promise<Boolean> isUplinkDetected(Network[] networks, ServersView view) {

      if (ArrayUtils.isEmpty(networks)) {
         return Promises.resolve(false);
      }
      Set<ManagedObjectReference> targets = Arrays.stream(networks).map(Network::getTarget).collect(Collectors.toSet());


      return NetworkUtil.hasUplinkPortgroup(targets, view);
   }

   /**
    * With no devices it resolves true without querying the server. If the auto-detach advanced
    * setting of the protection group's server is on, every device passes. Otherwise a device fails
    * when it is neither replicated nor detached and its recovery path is null or empty; for
    * example, replicated=false, detached=false and recoveryPath="" stores that device's label and
    * yields false.
    */
   private Promise<Boolean> validateDevices(ProtectionSettings settings, MutableObject label, SrmServersView view) {
      // No devices to validate.
      if (ArrayUtils.isEmpty(settings.getDevices())) {
         return Promises.resolve(true);
      }

      return ReplicationUtil.getAutoDetachAdvancedSetting(view, settings.getProtectionGroup().getServerGuid())
         .thenApply(autoDetach -> {
            if (autoDetach) {
               return true;
            }

            for (Device device : settings.getDevices()) {
               if (!device.isReplicated() && !device.isDetached() && StringUtils.isEmpty(device.getRecoveryPath())) {
                  label.setValue(device.getLabel());
                  return false;
               }
            }

            return true;
         });
   }
}
