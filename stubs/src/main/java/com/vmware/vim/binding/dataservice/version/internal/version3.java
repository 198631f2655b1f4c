/* Stand-in for the vmodl bindings: inventory service API version 3 with the internal types. */
package com.vmware.vim.binding.dataservice.version.internal;

import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.binding.vmodl.query.version.version1;

@compatible({version1.class})
public @interface version3 {
}
