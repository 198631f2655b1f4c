/* Stand-in for the vmodl bindings: property paths of a virtual machine. */
package com.vmware.vim.constants.vim;

public final class VIRTUAL_MACHINE {

   public static final String CONFIG = "config";
   public static final String GUEST = "guest";
   public static final String RUNTIME = "runtime";
   public static final String SUMMARY = "summary";

   public static final class CONFIG_ {

      public static final String FT_INFO = "config.ftInfo";
      public static final String HARDWARE = "config.hardware";
      public static final String INSTANCE_UUID = "config.instanceUuid";
      public static final String MANAGED_BY = "config.managedBy";
      public static final String TEMPLATE = "config.template";

      public static final class FT_INFO_ {

         public static final String ROLE = "config.ftInfo.role";
      }

      public static final class HARDWARE_ {

         public static final String DEVICE = "config.hardware.device";
      }

      public static final class MANAGED_BY_ {

         public static final String EXTENSION_KEY = "config.managedBy.extensionKey";
      }
   }

   public static final class GUEST_ {

      public static final String GUEST_ID = "guest.guestId";
      public static final String TOOLS_RUNNING_STATUS = "guest.toolsRunningStatus";
      public static final String TOOLS_VERSION_STATUS = "guest.toolsVersionStatus";
   }

   public static final class RUNTIME_ {

      public static final String FAULT_TOLERANCE_STATE = "runtime.faultToleranceState";
      public static final String HOST = "runtime.host";
      public static final String TOOLS_INSTALLER_MOUNTED = "runtime.toolsInstallerMounted";
   }

   public static final class SUMMARY_ {

      public static final String CONFIG = "summary.config";

      public static final class CONFIG_ {

         public static final String VM_PATH_NAME = "summary.config.vmPathName";
      }
   }
}
