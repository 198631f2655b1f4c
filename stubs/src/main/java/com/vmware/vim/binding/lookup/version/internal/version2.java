/* Stand-in for the vmodl bindings: lookup service API version 2. */
package com.vmware.vim.binding.lookup.version.internal;

import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.binding.vmodl.query.version.version1;

@compatible({version1.class})
public @interface version2 {
}
