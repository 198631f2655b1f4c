/* Stand-in for the vmodl bindings: the property paths of a protection group of VMs. */
package com.vmware.vim.constants.dr.replication;

public final class VM_PROTECTION_GROUP {

   public static final String BASIC_SETTINGS = "basicSettings";
   public static final String SETTINGS = "settings";
   public static final String PEER = "peer";

   public static final class BASIC_SETTINGS_ {
      public static final String NAME = "basicSettings.name";
      public static final String DESCRIPTION = "basicSettings.description";
   }

   public static final class SETTINGS_ {
      public static final String NAME = "settings.name";
      public static final String DESCRIPTION = "settings.description";
   }

   public static final class PEER_ {
      public static final String GROUP = "peer.group";
      public static final String STATE = "peer.state";
      public static final String SITE = "peer.site";
      public static final String PROVIDER_DETAILS = "peer.providerDetails";
      public static final String PROTECT_VMS_TASK_COUNT = "peer.protectVmsTaskCount";
      public static final String UNPROTECT_VMS_TASK_COUNT = "peer.unprotectVmsTaskCount";
      public static final String REPAIR_VMS_TASK_COUNT = "peer.repairVmsTaskCount";
   }

   private VM_PROTECTION_GROUP() {
   }
}
