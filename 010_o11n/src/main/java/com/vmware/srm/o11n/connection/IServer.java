/*
 * Contract for one server connection: login with a SAML token and its private key, access to the
 * vmomi client, stubs for managed objects by reference or id, a liveness check, and logout or
 * disconnect. IDeployment supplies local and remote instances of it.
 */
package com.vmware.srm.o11n.connection;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;

/**
 *
 * IServer abstracts a VC server connection (AKA service instance).
 *
 */
public interface IServer {
  URI getServerUri();

  void login(final ISamlTokenAndPrivateKey userToken, boolean autoRefresh);

  void logout();

  Client getVmomiClient();

  <T extends ManagedObject> T createStub(Class<T> managedObject, ManagedObjectReference moRef);

  <T extends ManagedObject> T createStub(Class<T> managedObject, String moId);

  <T> T getServiceInstance();

  boolean isServerAlive();

  <T> String getServerGuid();

  void disconnect();
}
