/* Stand-in for the vmodl bindings: the property paths of a protection group. */
package com.vmware.vim.constants.dr.replication;

public final class PROTECTION_GROUP {

   public static final String BASIC_SETTINGS = "basicSettings";
   public static final String PEER_BASIC_INFO = "peerBasicInfo";

   public static final class BASIC_SETTINGS_ {
      public static final String NAME = "basicSettings.name";
      public static final String DESCRIPTION = "basicSettings.description";
   }

   public static final class PEER_BASIC_INFO_ {
      public static final String GROUP = "peerBasicInfo.group";
      public static final String STATE = "peerBasicInfo.state";
   }

   private PROTECTION_GROUP() {
   }
}
