/* Stand-in for the vmodl bindings: the first public disaster-recovery API version. */
package com.vmware.vim.binding.drextapi.version;

import com.vmware.vim.binding.vim.version.version10;
import com.vmware.vim.binding.vmodl.compatible;

@compatible({version10.class})
public @interface version8 {
}
