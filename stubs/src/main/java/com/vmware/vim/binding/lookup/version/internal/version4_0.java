/* Stand-in for the vmodl bindings: lookup service API version 4.0. */
package com.vmware.vim.binding.lookup.version.internal;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({version2.class})
public @interface version4_0 {
}
