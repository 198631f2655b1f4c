/* Stand-in for the vmomi client library: the server session a client's calls belong to. */
package com.vmware.vim.vmomi.client.common;

public interface Session {

   String getId();
}
