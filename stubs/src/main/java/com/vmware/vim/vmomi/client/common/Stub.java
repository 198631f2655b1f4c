/* Stand-in for the vmomi client library: the client-side stub interface, with the older context accessors. */
package com.vmware.vim.vmomi.client.common;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.ResponseContext;

public interface Stub extends com.vmware.vim.vmomi.core.Stub {

   void setRequestContext(RequestContext requestContext);

   ResponseContext getResponseContext();
}
