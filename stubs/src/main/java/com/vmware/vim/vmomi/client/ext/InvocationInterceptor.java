/* Stand-in for the vmomi client library: a hook around each call of a client (the stand-in calls none). */
package com.vmware.vim.vmomi.client.ext;

public interface InvocationInterceptor {
}
