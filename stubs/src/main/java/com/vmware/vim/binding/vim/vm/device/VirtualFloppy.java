/* Stand-in for the vmodl bindings: a floppy drive of a virtual machine. */
package com.vmware.vim.binding.vim.vm.device;

public class VirtualFloppy extends VirtualDevice {
}
