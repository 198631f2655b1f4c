/* Stand-in for the vmodl bindings: the property paths of a disaster-recovery folder. */
package com.vmware.vim.constants.dr;

public final class FOLDER {

   public static final String PEER = "peer";

   public static final class PEER_ {
      public static final String FOLDER = "peer.folder";
   }

   private FOLDER() {
   }
}
