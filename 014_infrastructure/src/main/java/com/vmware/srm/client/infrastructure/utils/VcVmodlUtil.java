package com.vmware.srm.client.infrastructure.utils;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** Well-known VC references. */
public class VcVmodlUtil {

   /** The root folder of the VC with that guid. */
   public static ManagedObjectReference getRootFolder(String vcGuid) {
      return new ManagedObjectReference("Folder", "group-d1", vcGuid);
   }
}
