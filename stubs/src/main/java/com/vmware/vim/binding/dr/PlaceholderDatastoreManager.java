/* Stand-in for the vmodl bindings: the placeholder datastores of a disaster-recovery site. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.vmomi.core.Future;

public interface PlaceholderDatastoreManager extends ManagedObject {

   void getPlaceholderDatastore(Future<PlaceholderDatastoreInfo[]> result);

   /** The results of the three calls are their tasks. */
   void addDatastore(ManagedObjectReference[] datastores, Future<ManagedObjectReference> result);

   void removeDatastore(ManagedObjectReference[] datastores, Future<ManagedObjectReference> result);

   /** The task ends with a {@link SuitableDatastoreInfo} per datastore. */
   void querySuitableDatastoresForFolder(ManagedObjectReference folder, Future<ManagedObjectReference> result);

   public static class DatastoreInfo extends DataObjectImpl {

      @managedObjectType("com.vmware.vim.binding.vim.Datastore")
      public ManagedObjectReference key;
      public String name;

      public DatastoreInfo() {
      }

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   public static class PlaceholderDatastoreInfo extends DatastoreInfo {

      public String status;
      public ObjectInfo[] visibleTo;

      public PlaceholderDatastoreInfo() {
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public ObjectInfo[] getVisibleTo() {
         return visibleTo;
      }

      public void setVisibleTo(ObjectInfo[] visibleTo) {
         this.visibleTo = visibleTo;
      }
   }

   public static class SuitableDatastoreInfo extends DatastoreInfo {

      public boolean placeholderDatastore;

      public SuitableDatastoreInfo() {
      }

      public boolean isPlaceholderDatastore() {
         return placeholderDatastore;
      }

      public void setPlaceholderDatastore(boolean placeholderDatastore) {
         this.placeholderDatastore = placeholderDatastore;
      }
   }

   public static class ObjectInfo extends DataObjectImpl {

      public ManagedObjectReference key;
      public String name;

      public ObjectInfo() {
      }

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
}
