/*
 * Serves the SDK's finder and relation calls for one user. afterInitialized turns the Orchestrator
 * user token into a user id, acquires that user's managed session and creates a
 * FactoryLifecycleManager tagged with the id. Each later call fetches the session again by that id
 * and hands off to its finder registry, its relation finder registry or its inventory.
 * afterInitialized must run before any finder method, or _userId is still null.
 */
package com.vmware.srm.o11n;

import ch.dunes.vso.sdk.api.QueryResult;

import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginFactory;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.connection.ISessionManager;
import com.vmware.srm.o11n.connection.IUserIdProvider;
import com.vmware.srm.o11n.model.FactoryLifecycleManager;
import com.vmware.srm.o11n.model.finder.IScriptingObjectFinder;
import com.vmware.srm.o11n.model.finder.relation.IRelationFinder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * SrmPluginFactory is the factory that interacts with the SDK and exposes a single facade
 * (ISession) to the different finders.
 *
 */
public final class SrmPluginFactory extends AbstractSpringPluginFactory {

  @Autowired
  private ISessionManager _sessionManager;
  @Autowired
  private IUserIdProvider _userIdProvider;

  /**
   * Set once in afterInitialized; every session lookup uses it as the key.
   */
  private String _userId;
  private FactoryLifecycleManager _factoryLifecycleManager;

  @Override
  protected void afterInitialized() {
    // Ignore default super lifecycle handling from API

    _userId = _userIdProvider.getUserId(getUserToken());
    // The session is acquired before the lifecycle manager is created, so it is already in use
    // when the manager gets the id.
    _sessionManager.getSession(_userId).acquire();
    _factoryLifecycleManager = createScriptingObject(FactoryLifecycleManager.class);
    _factoryLifecycleManager.setId(_userId);
  }

  public ISession getSession() {
    return _sessionManager.getSession(_userId);
  }

  /**
   *
   * Finder Datasource API
   *
   */

  public Object find(final InventoryRef inventoryRef) {
    final IScriptingObjectFinder finder =
        getSession().getFinderRegistry().getFinder(inventoryRef.getType());
    return finder.find(inventoryRef);
  }

  public QueryResult findAll(final String type, final String query) {
    final IScriptingObjectFinder finder = getSession().getFinderRegistry().getFinder(type);
    // The finder's results are wrapped unchanged in the SDK's QueryResult.
    return new QueryResult(finder.findAll(type, query));
  }

  /**
   *
   * Find relation datasource API
   *
   */

  public List<?> findChildrenInRootRelation(final String targetType, final String relation) {
    // Called when navigating the root
    if (targetType.equals(SrmPluginAdaptor.ROOT) && relation.equals("Site")) {
      return getSession().getInventory().listSites();
    }
    // Any other target type or relation yields null rather than an empty list.
    return null;
  }

  public List<?> findChildrenInRelation(final InventoryRef inventoryRef, final String relation) {
    List<?> results = null;

    // Only an "Inventory" reference with relation "Site" lists sites directly. Every other pair,
    // for example a "Site" reference with relation "X", goes to the relation finder registered for
    // ("Site", "X").
    if (inventoryRef.isOfType("Inventory") && relation.equals("Site")) {
      results = getSession().getInventory().listSites();
    } else {
      final IRelationFinder finder = getSession().getRelationFinderRegistry()
          .getFinder(inventoryRef.getType(), relation);
      results = finder.findChildrenInRelation(inventoryRef);
    }

    return results;
  }
}
