/* Stand-in for the vmodl bindings: storage policy API version 11 with the internal types. */
package com.vmware.vim.binding.pbm.version.internal;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.pbm.version.version1.class})
public @interface version11 {
}
