/* Stand-in for the vmodl bindings: the call needs a logged-in session. */
package com.vmware.vim.binding.vim.fault;

public class NotAuthenticated extends NoPermission {
}
