/* Stand-in for the vmodl bindings: the first storage policy API version. */
package com.vmware.vim.binding.pbm.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.vmodl.query.version.version1.class})
public @interface version1 {
}
