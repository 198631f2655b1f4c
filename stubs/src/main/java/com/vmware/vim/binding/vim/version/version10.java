/* Stand-in for the vmodl bindings: the first vim API version. */
package com.vmware.vim.binding.vim.version;

import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.binding.vmodl.query.version.version1;

@compatible({version1.class})
public @interface version10 {
}
