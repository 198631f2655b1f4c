/* Stand-in for the vmomi client library: decides on retries of failed requests (the stand-in does not retry). */
package com.vmware.vim.vmomi.client.ext;

public interface RequestRetryCallback {
}
