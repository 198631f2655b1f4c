/* Stand-in for the vmodl bindings: a problem that keeps part of a protection group from being protected. */
package com.vmware.vim.binding.dr.storageProvider.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class ProtectionIssue extends MethodFault {

   private static final long serialVersionUID = 1L;

   public ProtectionIssue() {
   }
}
