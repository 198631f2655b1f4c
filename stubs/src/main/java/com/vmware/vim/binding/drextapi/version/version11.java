/* Stand-in for the vmodl bindings: public disaster-recovery API version 11. */
package com.vmware.vim.binding.drextapi.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({version8.class})
public @interface version11 {
}
