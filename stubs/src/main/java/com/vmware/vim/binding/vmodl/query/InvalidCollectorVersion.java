/* Stand-in for the vmodl bindings: the version passed to waitForUpdatesEx is not the collector's last one. */
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidCollectorVersion extends MethodFault {

   private static final long serialVersionUID = 1L;
}
