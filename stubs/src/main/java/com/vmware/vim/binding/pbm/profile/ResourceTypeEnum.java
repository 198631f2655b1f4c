/* Stand-in for the vmodl bindings: the resource kinds of storage policies. */
package com.vmware.vim.binding.pbm.profile;

public enum ResourceTypeEnum {
   STORAGE
}
