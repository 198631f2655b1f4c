/* Stand-in for the vmodl bindings: vim API version 15. */
package com.vmware.vim.binding.vim.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({version11.class})
public @interface version15 {
}
