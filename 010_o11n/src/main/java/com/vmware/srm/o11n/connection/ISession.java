/*
 * View that a user session gives the plug-in factory: that user's deployments, one by id or all
 * together, the inventory, and the registries of object and relation finders.
 */
package com.vmware.srm.o11n.connection;

import com.vmware.srm.o11n.model.Inventory;
import com.vmware.srm.o11n.model.finder.FinderRegistry;
import com.vmware.srm.o11n.model.finder.relation.RelationFinderRegistry;

import java.util.Collection;

public interface ISession {
  Collection<IDeployment> listDeployments();

  IDeployment getDeployment(String deploymentId);

  Inventory getInventory();

  FinderRegistry getFinderRegistry();

  RelationFinderRegistry getRelationFinderRegistry();
}
