/* Stand-in for the vmodl bindings: the vim API version 9. */
package com.vmware.vim.binding.vim.version;

import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.binding.vmodl.query.version.version1;

@compatible({version1.class})
public @interface version9 {
}
