package com.vmware.srm.client.topology.client.vmomi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;

/**
 * Root interface for a service consumed by the SRM client.
 * Each service has URI pointing to server implementing the service and service
 * content {@link ManagedObject}
 * Service interfaces describe a service at highest level, without taking into
 * account particular implementation.
 */
public interface Service<S extends ManagedObject, D extends DataObject> {

   /**
    * Thrown when authentication failed.
    */
   public class LoginFailedException extends RuntimeException {
      public LoginFailedException(String msg, Exception cause) {
         super(msg, cause);
      }
   }

   public URI getServerUrl();

   public <T extends ManagedObject> T createStub(ManagedObjectReference ref);

   public Promise<S> getServiceInstance();

   /**
    * The GUID is read from the service instance's managed object reference, so it resolves only
    * after the service instance does.
    */
   default Promise<String> getGuid() {
      return getServiceInstance()
         .thenApply(si -> si._getRef().getServerGuid());
   }

   public Promise<D> getContent();

   public Promise<VmodlVersion> getVersion();

   public Promise<Client> getVmomiClient();
}
