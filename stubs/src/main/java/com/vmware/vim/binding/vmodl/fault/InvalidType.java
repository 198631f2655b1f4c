/* Stand-in for the vmodl bindings: a type name in the request is unknown to the server. */
package com.vmware.vim.binding.vmodl.fault;

public class InvalidType extends InvalidRequest {

   private static final long serialVersionUID = 1L;
}
