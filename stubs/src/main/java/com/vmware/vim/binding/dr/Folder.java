/* Stand-in for the vmodl bindings: a folder of protection groups or recovery plans. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface Folder extends ManagedEntity {

   Peer getPeer();

   String getName();

   @managedObjectType("com.vmware.vim.binding.dr.ManagedEntity")
   ManagedObjectReference[] getChildEntity();

   void getPeer(Future<Peer> result);

   /** The result is the task that creates the folder. */
   void createFolder(String name, Future<ManagedObjectReference> result);

   /** The folder of the paired site that matches this one. */
   public static class Peer extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.dr.Folder")
      public ManagedObjectReference folder;

      public Peer() {
      }

      public ManagedObjectReference getFolder() {
         return folder;
      }

      public void setFolder(ManagedObjectReference folder) {
         this.folder = folder;
      }
   }
}
