/* Stand-in for the vmodl bindings: the support log bundles of a disaster-recovery server. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface DiagnosticManager extends ManagedObject {

   /** Starts collecting a bundle; the result is the task, whose result is a {@link SystemLogBundleInfo}. */
   void generateSystemLogBundle(Future<ManagedObjectReference> result);

   void deleteSystemLogBundle(String key, Future<Void> result);

   public static class SystemLogBundleInfo extends DataObjectImpl {

      private String key;
      private String type;
      private long size;

      public SystemLogBundleInfo() {
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public long getSize() {
         return size;
      }

      public void setSize(long size) {
         this.size = size;
      }
   }
}
