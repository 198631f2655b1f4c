/*
 * Stand-in for the workflow host's plug-in SDK: the factory of a Spring-based plug-in, one per host
 * connection. The host calls its finder methods to browse the plug-in's inventory; scripting objects
 * it creates are autowired from the plug-in's context and told about the factory.
 */
package com.vmware.o11n.plugin.sdk.spring;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationContext;

import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.QueryResult;

public abstract class AbstractSpringPluginFactory implements IPluginFactory {

   private ApplicationContext _context;
   private IUserToken _userToken;
   private final List<PluginFactoryLifecycleAware> _lifecycleAware = new CopyOnWriteArrayList<>();

   void initialize(ApplicationContext context, IUserToken userToken) {
      _context = context;
      _userToken = userToken;
      afterInitialized();
   }

   void uninstall() {
      _lifecycleAware.forEach(PluginFactoryLifecycleAware::beforeFactoryUninstall);
   }

   /** Called once the factory has its context and user token. */
   protected void afterInitialized() {
   }

   public IUserToken getUserToken() {
      return _userToken;
   }

   /** A new scripting object of the class, autowired from the plug-in's context. */
   public <T> T createScriptingObject(Class<T> type) {
      T object = _context.getAutowireCapableBeanFactory().createBean(type);
      if (object instanceof PluginFactoryAware) {
         ((PluginFactoryAware) object).setPluginFactory(this);
      }
      if (object instanceof PluginFactoryLifecycleAware) {
         _lifecycleAware.add((PluginFactoryLifecycleAware) object);
      }
      return object;
   }

   /** The inventory object of the reference, or null. */
   public abstract Object find(InventoryRef ref);

   /** The inventory objects of the type whose names match the query. */
   public abstract QueryResult findAll(String type, String query);

   /** The children of the inventory root in the relation. */
   public abstract List<?> findChildrenInRootRelation(String type, String relation);

   /** The children of the object in the relation. */
   public abstract List<?> findChildrenInRelation(InventoryRef parent, String relation);
}
