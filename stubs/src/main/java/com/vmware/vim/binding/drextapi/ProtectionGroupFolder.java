/* Stand-in for the vmodl bindings: a folder of protection groups. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.drextapi.fault.StringArgumentTooLong;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public interface ProtectionGroupFolder extends ManagedObject {

   String getName();

   @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionGroupFolder")
   ManagedObjectReference[] listChildProtectionGroupFolders();

   @managedObjectType("com.vmware.vim.binding.drextapi.ProtectionGroup")
   ManagedObjectReference[] listChildProtectionGroups();

   @managedObjectType("com.vmware.vim.binding.drextapi.Task")
   ManagedObjectReference createFolder(String name) throws StringArgumentTooLong;

   @managedObjectType("com.vmware.vim.binding.drextapi.Task")
   ManagedObjectReference moveFolder(ManagedObjectReference destination);

   @managedObjectType("com.vmware.vim.binding.drextapi.Task")
   ManagedObjectReference destroyFolder();
}
