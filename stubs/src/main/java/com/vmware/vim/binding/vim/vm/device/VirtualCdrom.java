/* Stand-in for the vmodl bindings: a CD-ROM drive of a virtual machine. */
package com.vmware.vim.binding.vim.vm.device;

public class VirtualCdrom extends VirtualDevice {
}
