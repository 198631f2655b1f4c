/* Stand-in for the vmodl bindings: the SSL endpoints of one service of the paired site. */
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ServiceSslInfo extends DataObjectImpl {

   public EndpointSslInfo[] endpointSslInfo;
}
