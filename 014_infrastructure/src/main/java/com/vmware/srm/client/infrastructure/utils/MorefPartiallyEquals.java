package com.vmware.srm.client.infrastructure.utils;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Objects;

/** Reference equality that ignores the server guid. */
public class MorefPartiallyEquals {

   /** True when type and value match; two nulls are equal. */
   public static boolean partiallyEquals(ManagedObjectReference a, ManagedObjectReference b) {
      if (a == null || b == null) {
         return a == b;
      }
      return Objects.equals(a.getType(), b.getType()) && Objects.equals(a.getValue(), b.getValue());
   }
}
