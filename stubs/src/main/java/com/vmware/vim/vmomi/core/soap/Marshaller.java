/* Stand-in for the vmomi core library: writes vmodl values of one version (call recording; Java serialization here). */
package com.vmware.vim.vmomi.core.soap;

import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class Marshaller {

   public Marshaller(VmodlVersion version) {
   }
}
