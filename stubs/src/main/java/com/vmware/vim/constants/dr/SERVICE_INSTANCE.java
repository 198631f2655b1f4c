/* Stand-in for the vmodl bindings: the property paths of the root object of a disaster-recovery server. */
package com.vmware.vim.constants.dr;

public final class SERVICE_INSTANCE {

   public static final String CONTENT = "content";

   public static final class CONTENT_ {
      public static final String CAPABILITY = "content.capability";
      public static final String REPLICATION_MANAGER = "content.replicationManager";
      public static final String SESSION_MANAGER = "content.sessionManager";
      public static final String SITE_MANAGER = "content.siteManager";
      public static final String SITE_NAME = "content.siteName";
      public static final String STORAGE_MANAGER = "content.storageManager";
   }

   private SERVICE_INSTANCE() {
   }
}
