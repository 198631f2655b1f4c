/* Stand-in for the vmodl bindings: vim API version 9 with the internal types. */
package com.vmware.vim.binding.vim.version.internal;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.vim.version.version9.class})
public @interface version9 {
}
