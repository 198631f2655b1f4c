/* Stand-in for the vmodl bindings: the first phone-home API version. */
package com.vmware.vim.binding.phonehome.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.vmodl.query.version.version1.class})
public @interface version1 {
}
