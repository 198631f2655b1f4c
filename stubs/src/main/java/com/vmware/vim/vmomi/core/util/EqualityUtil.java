/* Stand-in for the vmomi core library: value equality of vmodl values (arrays by content). */
package com.vmware.vim.vmomi.core.util;

import java.util.Objects;

import com.vmware.vim.vmomi.core.types.VmodlContext;

public final class EqualityUtil {

   private EqualityUtil() {
   }

   public static boolean areEqual(Object first, Object second, VmodlContext context) {
      return Objects.deepEquals(first, second);
   }
}
