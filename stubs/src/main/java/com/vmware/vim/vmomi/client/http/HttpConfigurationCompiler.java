/* Stand-in for the vmomi client library: builds the HTTP client of a vmomi client from its configuration. */
package com.vmware.vim.vmomi.client.http;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

public interface HttpConfigurationCompiler {

   CloseableHttpAsyncClient compile(HttpConfiguration config);
}
