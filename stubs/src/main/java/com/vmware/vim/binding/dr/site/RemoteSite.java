/* Stand-in for the vmodl bindings: the paired site as seen from the local server. */
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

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

   @managedObjectType("com.vmware.vim.binding.dr.InventoryMapper")
   ManagedObjectReference getInventoryMapper();

   @managedObjectType("com.vmware.vim.binding.dr.InventoryMapperPeer")
   ManagedObjectReference getPairedInventoryMapper();

   void getInventoryMapper(Future<ManagedObjectReference> result);
}
