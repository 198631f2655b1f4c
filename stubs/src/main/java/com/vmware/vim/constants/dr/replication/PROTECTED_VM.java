/* Stand-in for the vmodl bindings: the property paths of a protected VM. */
package com.vmware.vim.constants.dr.replication;

public final class PROTECTED_VM {

   public static final String PEER = "peer";
   public static final String PLACEHOLDER_VM_INFO = "placeholderVmInfo";
   public static final String PRODUCTION_VM_INFO = "productionVmInfo";
   public static final String RECOVERY_LOCATION_DETAILS = "recoveryLocationDetails";
   public static final String RECOVERY_LOCATION_SETTINGS = "recoveryLocationSettings";
   public static final String VM_INFO = "vmInfo";

   public static final class PEER_ {
      public static final String PROTECTED_VM = "peer.protectedVm";
      public static final String PROVIDER_DETAILS = "peer.providerDetails";
   }

   public static final class PLACEHOLDER_VM_INFO_ {
      public static final String REPAIR_NEEDED = "placeholderVmInfo.repairNeeded";
      public static final String VM = "placeholderVmInfo.vm";
   }

   public static final class PRODUCTION_VM_INFO_ {
      public static final String TEMPLATE = "productionVmInfo.template";
   }

   public static final class RECOVERY_LOCATION_DETAILS_ {
      public static final String PROTECTED_DEVICE = "recoveryLocationDetails.protectedDevice";
      public static final String UNRESOLVED_DEVICE_KEY = "recoveryLocationDetails.unresolvedDeviceKey";
      public static final String UNRESOLVED_DEVICE_KEY_LENGTH_PC = "recoveryLocationDetails.unresolvedDeviceKey.length";
   }

   public static final class RECOVERY_LOCATION_SETTINGS_ {
      public static final String CHANGE_VERSION = "recoveryLocationSettings.changeVersion";
      public static final String EXCLUDED_DEVICE_KEY = "recoveryLocationSettings.excludedDeviceKey";
   }

   public static final class VM_INFO_ {
      public static final String INSTANCE_UUID = "vmInfo.instanceUuid";
      public static final String NAME = "vmInfo.name";
      public static final String PRODUCTION_VM_INVALID = "vmInfo.productionVmInvalid";
      public static final String REPLICABLE_DEVICE = "vmInfo.replicableDevice";
      public static final String VM = "vmInfo.vm";
   }

   private PROTECTED_VM() {
   }
}
