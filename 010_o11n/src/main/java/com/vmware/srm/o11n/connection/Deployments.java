package com.vmware.srm.o11n.connection;

import com.vmware.srm.o11n.model.Inventory;

import java.util.Map;

/**
 *
 * Deployments holds the managed SRM deployments together with the inventory they belong to.
 *
 */
public class Deployments {

  private final Inventory _inventory;
  private final Map<String, IDeployment> _deployments;

  /**
   * @param inventory The local inventory where these deployments are managed
   * @param deployments The managed deployments by key
   */
  public Deployments(final Inventory inventory, final Map<String, IDeployment> deployments) {
    _inventory = inventory;
    // The map is stored as given, not copied, so the caller's later changes show through
    // getDeployments.
    _deployments = deployments;
  }

  public Map<String, IDeployment> getDeployments() {
    return _deployments;
  }

  public Inventory getInventory() {
    return _inventory;
  }
}
