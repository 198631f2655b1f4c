/* Stand-in for the vmodl bindings: the paired servers of a replication server. */
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface SiteManager extends ManagedObject {

   /** Facts about the given servers, all paired servers when null. */
   void getHmsInfo(ManagedObjectReference[] servers, Future<ServerInfoKeyedValue[]> result);

   /** The facts about one server. */
   public static class ServerInfoKeyedValue extends DataObjectImpl {

      private ManagedObjectReference key;
      private ServerInfo value;

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }

      public ServerInfo getValue() {
         return value;
      }

      public void setValue(ServerInfo value) {
         this.value = value;
      }
   }
}
