package com.vmware.srm.o11n.connection;

import java.net.URI;
import java.util.List;

/**
 *
 * IDeploymentsInitializer controls how the deployments are initialized.
 *
 */
public interface IDeploymentsInitializer {
  /**
   * Returns the local SRM URIs registered in this lookup service.
   */
  List<URI> getLocalSrmUris(URI lookupServiceUri);

  /**
   * Tears down the given deployments.
   */
  void destroyDeployments(Deployments deployments);
}
