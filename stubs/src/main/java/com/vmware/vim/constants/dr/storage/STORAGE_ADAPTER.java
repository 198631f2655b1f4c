/* Stand-in for the vmodl bindings: the property paths of a storage adapter. */
package com.vmware.vim.constants.dr.storage;

public final class STORAGE_ADAPTER {
   public static final String INFO = "info";
   public static final String FEATURES = "features";

   public static final class INFO_ {
      public static final String NAME = "info.name";
      public static final String UUID = "info.uuid";
      public static final String VERSION = "info.version";

      public static final class NAME_ {
         public static final String TEXT = "info.name.text";
      }
   }

   public static final class FEATURES_ {
      public static final String STRETCHED_STORAGE_SUPPORT = "features.stretchedStorageSupport";
   }
}
