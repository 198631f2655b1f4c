/* Stand-in for the vmodl bindings: facts about a replication server. */
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ServerInfo extends DataObjectImpl {
}
