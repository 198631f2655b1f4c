/* Stand-in for the vmodl bindings: the paired site as seen from the local server (read through the property collector). */
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface RemoteSite extends ManagedObject {

   ConnectionSpec getConnectionSpec();

   Boolean getReconfigureConnectionNeeded();

   String getHost();

   Integer getPort();

   String getUuid();

   String getServiceTypeId();

   String getName();

   SiteInfo getInfo();

   Boolean getConnected();
}
