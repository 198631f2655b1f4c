/* Stand-in for the vmodl bindings: the marker of every data object (structures passed by value). */
package com.vmware.vim.binding.vmodl;

public interface DataObject extends java.io.Serializable {
}
