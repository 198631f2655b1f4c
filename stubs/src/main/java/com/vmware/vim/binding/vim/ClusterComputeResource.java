/* Stand-in for the vmodl bindings: a cluster of hosts. */
package com.vmware.vim.binding.vim;

public interface ClusterComputeResource extends ComputeResource {
}
