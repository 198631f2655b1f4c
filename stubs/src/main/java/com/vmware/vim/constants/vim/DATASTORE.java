/* Stand-in for the vmodl bindings: property paths of a datastore. */
package com.vmware.vim.constants.vim;

public final class DATASTORE {

   public static final String SUMMARY = "summary";

   public static final class SUMMARY_ {

      public static final String CAPACITY = "summary.capacity";
      public static final String FREE_SPACE = "summary.freeSpace";
   }
}
