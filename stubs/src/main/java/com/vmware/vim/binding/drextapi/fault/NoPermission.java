/* Stand-in for the vmodl bindings: the caller lacks a privilege on an object of the public API. */
package com.vmware.vim.binding.drextapi.fault;

public class NoPermission extends com.vmware.vim.binding.vim.fault.NoPermission {
}
