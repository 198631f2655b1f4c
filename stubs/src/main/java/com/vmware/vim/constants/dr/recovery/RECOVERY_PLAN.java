/* Stand-in for the vmodl bindings: property paths of a recovery plan. */
package com.vmware.vim.constants.dr.recovery;

public final class RECOVERY_PLAN {

   public static final String INFO = "info";
   public static final String LOCAL_SETTINGS = "localSettings";
   public static final String PEER = "peer";
   public static final String REMOTE_SETTINGS = "remoteSettings";

   public static final class INFO_ {

      public static final String DESCRIPTION = "info.description";
      public static final String HISTORY_KEY = "info.historyKey";
      public static final String NAME = "info.name";
      public static final String PROTECTION_GROUP_TYPE = "info.protectionGroupType";
      public static final String STATE_INFO = "info.stateInfo";

      public static final class STATE_INFO_ {

         public static final String STATE = "info.stateInfo.state";
      }
   }

   public static final class LOCAL_SETTINGS_ {

      public static final String PROTECTION_GROUPS = "localSettings.protectionGroups";
      public static final String SUSPEND_VMS = "localSettings.suspendVms";
      public static final String TEST_NETWORK_MAPPINGS = "localSettings.testNetworkMappings";
   }

   public static final class PEER_ {

      public static final String PLAN = "peer.plan";
      public static final String STATE_INFO = "peer.stateInfo";
      public static final String TASK = "peer.task";

      public static final class STATE_INFO_ {

         public static final String STATE = "peer.stateInfo.state";
      }
   }

   public static final class REMOTE_SETTINGS_ {

      public static final String PROTECTION_GROUPS = "remoteSettings.protectionGroups";
      public static final String SUSPEND_VMS = "remoteSettings.suspendVms";
      public static final String TEST_NETWORK_MAPPINGS = "remoteSettings.testNetworkMappings";
   }
}
