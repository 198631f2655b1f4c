/* Stand-in for the vmodl bindings: the property paths of a protection group of storage policies. */
package com.vmware.vim.constants.dr.replication;

public final class STORAGE_PROFILE_PROTECTION_GROUP {

   public static final String BASIC_SETTINGS = "basicSettings";
   public static final String SETTINGS = "settings";
   public static final String PEER = "peer";
   public static final String PROTECTION_INFO = "protectionInfo";

   public static final class BASIC_SETTINGS_ {
      public static final String NAME = "basicSettings.name";
   }

   public static final class SETTINGS_ {
      public static final String DESCRIPTION = "settings.description";
      public static final String STORAGE_PROFILE = "settings.storageProfile";
   }

   public static final class PEER_ {
      public static final String GROUP = "peer.group";
      public static final String STATE = "peer.state";
      public static final String PROTECTION_INFO = "peer.protectionInfo";

      public static final class PROTECTION_INFO_ {
         public static final String CGS_TO_SKIP = "peer.protectionInfo.cgsToSkip";
         public static final String VMS_TO_SKIP = "peer.protectionInfo.vmsToSkip";
         public static final String VM_PROTECTION_INFO = "peer.protectionInfo.vmProtectionInfo";
         public static final String CONSISTENCY_GROUP_PROTECTION_INFO = "peer.protectionInfo.consistencyGroupProtectionInfo";
         public static final String CONSISTENCY_GROUP_PROTECTION_INFO_LENGTH_PC = "peer.protectionInfo.consistencyGroupProtectionInfo.length";
         public static final String STORAGE_PROFILE_PROTECTION_INFO = "peer.protectionInfo.storageProfileProtectionInfo";
         public static final String STORAGE_PROFILE_PROTECTION_INFO_LENGTH_PC = "peer.protectionInfo.storageProfileProtectionInfo.length";
      }
   }

   public static final class PROTECTION_INFO_ {
      public static final String CGS_TO_SKIP = "protectionInfo.cgsToSkip";
      public static final String VMS_TO_SKIP = "protectionInfo.vmsToSkip";
      public static final String VM_PROTECTION_INFO = "protectionInfo.vmProtectionInfo";
      public static final String CONSISTENCY_GROUP_PROTECTION_INFO = "protectionInfo.consistencyGroupProtectionInfo";
      public static final String CONSISTENCY_GROUP_PROTECTION_INFO_LENGTH_PC = "protectionInfo.consistencyGroupProtectionInfo.length";
      public static final String STORAGE_PROFILE_PROTECTION_INFO = "protectionInfo.storageProfileProtectionInfo";
      public static final String STORAGE_PROFILE_PROTECTION_INFO_LENGTH_PC = "protectionInfo.storageProfileProtectionInfo.length";
   }

   private STORAGE_PROFILE_PROTECTION_GROUP() {
   }
}
