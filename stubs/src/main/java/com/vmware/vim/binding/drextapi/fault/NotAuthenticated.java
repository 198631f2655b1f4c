/* Stand-in for the vmodl bindings: a call of the public API needs a logged-in session. */
package com.vmware.vim.binding.drextapi.fault;

public class NotAuthenticated extends com.vmware.vim.binding.vim.fault.NotAuthenticated {
}
