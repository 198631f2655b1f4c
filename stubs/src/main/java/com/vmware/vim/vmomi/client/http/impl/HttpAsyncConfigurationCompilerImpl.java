/* Stand-in for the vmomi client library: the compiler for non-blocking clients (all stand-in clients are). */
package com.vmware.vim.vmomi.client.http.impl;

public class HttpAsyncConfigurationCompilerImpl extends HttpConfigurationCompilerImpl {
}
