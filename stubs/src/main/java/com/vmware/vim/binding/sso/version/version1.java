/* Stand-in for the vmodl bindings: the first SSO administration API version. */
package com.vmware.vim.binding.sso.version;

import com.vmware.vim.binding.vmodl.compatible;

@compatible({com.vmware.vim.binding.vmodl.query.version.version1.class})
public @interface version1 {
}
