/* Stand-in for the vmomi client library: a connection to one server endpoint that makes stubs for its objects. */
package com.vmware.vim.vmomi.client;

import java.net.URI;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpClientImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;

public interface Client {

   final class Factory {
      private Factory() {
      }

      /** A client of the server at the URL; calls use the given vmodl version of the context's packages. */
      public static Client createClient(URI url, Class<?> version, VmodlContext context,
            HttpClientConfiguration config) {
         return new HttpClientImpl(url, config);
      }
   }

   /** A stub for the object: a proxy implementing the interface whose every call goes to the server. */
   <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref);

   /** A stub for the object of this type with this id. */
   <T extends ManagedObject> T createStub(Class<T> type, String id);

   ProtocolBinding getBinding();

   void shutdown();
}
