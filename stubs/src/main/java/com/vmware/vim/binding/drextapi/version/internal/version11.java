/* Stand-in for the vmodl bindings: public disaster-recovery API version 11 with the internal types. */
package com.vmware.vim.binding.drextapi.version.internal;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.drextapi.version.version11.class, version8.class})
public @interface version11 {
}
