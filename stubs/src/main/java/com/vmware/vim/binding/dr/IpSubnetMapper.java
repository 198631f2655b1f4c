/* Stand-in for the vmodl bindings: the IP subnet mappings of a disaster-recovery site. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface IpSubnetMapper extends ManagedObject {

   void listIPSubnetMappings(Future<IPSubnetMapping[]> result);

   void getIpSubnetMappings(Future<IPSubnetMapping[]> result);

   void addIpMapping(ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject, IPMapping ipMapping,
         Future<Void> result);

   void removeIpMapping(ManagedObjectReference primaryObject, Future<Void> result);

   public static class IPSubnetMapping extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Network")
      public ManagedObjectReference primaryObject;
      @managedObjectType("com.vmware.vim.binding.vim.Network")
      public ManagedObjectReference secondaryObject;
      public IPMapping ipMapping;

      public IPSubnetMapping() {
      }

      public ManagedObjectReference getPrimaryObject() {
         return primaryObject;
      }

      public void setPrimaryObject(ManagedObjectReference primaryObject) {
         this.primaryObject = primaryObject;
      }

      public ManagedObjectReference getSecondaryObject() {
         return secondaryObject;
      }

      public void setSecondaryObject(ManagedObjectReference secondaryObject) {
         this.secondaryObject = secondaryObject;
      }

      public IPMapping getIpMapping() {
         return ipMapping;
      }

      public void setIpMapping(IPMapping ipMapping) {
         this.ipMapping = ipMapping;
      }
   }
}
