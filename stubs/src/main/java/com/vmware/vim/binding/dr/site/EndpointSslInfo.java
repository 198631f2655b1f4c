/* Stand-in for the vmodl bindings: one SSL endpoint of a service of the paired site. */
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class EndpointSslInfo extends DataObjectImpl {

   public String protocol;
   public String type;
   public String url;
}
