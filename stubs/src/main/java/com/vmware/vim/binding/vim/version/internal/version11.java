/* Stand-in for the vmodl bindings: vim API version 11 with the internal types. */
package com.vmware.vim.binding.vim.version.internal;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.vim.version.version11.class, version10.class})
public @interface version11 {
}
