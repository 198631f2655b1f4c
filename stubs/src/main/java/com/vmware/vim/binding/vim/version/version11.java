/* Stand-in for the vmodl bindings: vim API version 11. */
package com.vmware.vim.binding.vim.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({version10.class})
public @interface version11 {
}
