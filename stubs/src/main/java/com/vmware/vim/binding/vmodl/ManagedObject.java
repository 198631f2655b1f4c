/* Stand-in for the vmodl bindings: the base of every managed-object interface (a server-side object). */
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {

   ManagedObjectReference _getRef();
}
