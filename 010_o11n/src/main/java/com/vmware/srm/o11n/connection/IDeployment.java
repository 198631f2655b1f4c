package com.vmware.srm.o11n.connection;

import java.net.URI;

/**
 * A deployment pairs a local VC and SRM with their remote counterparts. The remote servers need
 * loginRemoteServers, with the local deployment name and VC UUID, before they are used.
 */
public interface IDeployment {

  /**
   * @return SRM site ID
   */
  String getId();

  /**
   * @return Local VC server
   */
  IServer getLocalVcServer();

  /**
   * @return Local SRM server
   */
  IServer getLocalSrmServer();

  /**
   * @return User token used by the plugin to operate in the site
   */
  ISamlTokenAndPrivateKey getLocalSiteUserToken();

  /**
   * @return Remote VC server (Service)
   */
  IServer getRemoteVcServer();

  /**
   * @return Remote SRM server (Service)
   */
  IServer getRemoteSrmServer();

  /**
   * @return Remote VC URI
   */
  URI getRemoteVcUri();

  /**
   * @return Remote lookup service URI
   */
  URI getRemoteLsUri();

  /**
   * @return Local SRM URI
   */
  URI getLocalSrmUri();

  /** Logs in to the remote servers */
  void loginRemoteServers(String localDeploymentName, String localVcUuid);

  /** Destroys this deployment */
  void destroy();

  /** Refreshes the remote SRM server of this deployment */
  void refreshRemoteSrm();

}
