/* Stand-in for the vmodl bindings: the first supported disaster-recovery API version. */
package com.vmware.vim.binding.dr.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.vim.version.version10.class})
public @interface version12 {
}
