/* Stand-in for the vmodl bindings: the WSDL name of a vmodl type, as used in PropertyCollector specs. */
package com.vmware.vim.binding.vmodl;

public interface TypeName extends java.io.Serializable {

   String getName();
}
