/* Stand-in for the vmodl bindings: vim API version 15 with the internal types. */
package com.vmware.vim.binding.vim.version.internal;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.vim.version.version15.class, version11.class})
public @interface version15 {
}
