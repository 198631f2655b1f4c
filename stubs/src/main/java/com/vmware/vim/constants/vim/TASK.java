/* Stand-in for the vmodl bindings: property paths of a task. */
package com.vmware.vim.constants.vim;

public final class TASK {

   public static final String INFO = "info";

   public static final class INFO_ {

      public static final String KEY = "info.key";
   }
}
