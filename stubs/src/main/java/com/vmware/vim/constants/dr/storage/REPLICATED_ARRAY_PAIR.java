/* Stand-in for the vmodl bindings: the property paths of a replicated array pair. */
package com.vmware.vim.constants.dr.storage;

public final class REPLICATED_ARRAY_PAIR {
   public static final String INFO = "info";
   public static final String PEER = "peer";

   public static final class INFO_ {
      public static final String KEY = "info.key";
   }

   public static final class PEER_ {
      public static final String ARRAY_ID = "peer.arrayId";
      public static final String ARRAY_PAIR = "peer.arrayPair";
   }
}
