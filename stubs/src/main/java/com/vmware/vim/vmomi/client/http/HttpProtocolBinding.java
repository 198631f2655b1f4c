/* Stand-in for the vmomi client library: the HTTP transport of a client. */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.common.ProtocolBinding;

public interface HttpProtocolBinding extends ProtocolBinding {

   /** The started HTTP client (a CloseableHttpAsyncClient) that carries the calls. */
   Object getImpl();
}
