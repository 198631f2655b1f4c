/*
 * Stand-in for the workflow host's plug-in SDK: the entry of a Spring-based plug-in. The host
 * starts it once with the host's own application context (the services it offers plug-ins, such as
 * the endpoint configuration and SSL services); the plug-in makes its context as a child of it.
 * Then the host asks it for one plug-in factory per connection: the context's bean of type
 * AbstractSpringPluginFactory, given the user's token.
 */
package com.vmware.o11n.plugin.sdk.spring;

import org.springframework.context.ApplicationContext;

import ch.dunes.vso.sdk.api.IUserToken;

public abstract class AbstractSpringPluginAdaptor {

   private ApplicationContext _context;

   /** Makes the plug-in's application context as a child of the host's. */
   protected abstract ApplicationContext createApplicationContext(ApplicationContext defaultParent);

   /** Starts the plug-in on the host's context. */
   public synchronized void start(ApplicationContext hostContext) {
      _context = createApplicationContext(hostContext);
   }

   /** A new factory for a connection of the user. */
   public AbstractSpringPluginFactory createPluginFactory(IUserToken userToken) {
      AbstractSpringPluginFactory factory = _context.getBean(AbstractSpringPluginFactory.class);
      factory.initialize(_context, userToken);
      return factory;
   }

   /** Ends the connection the factory served. */
   public void uninstallPluginFactory(AbstractSpringPluginFactory factory) {
      factory.uninstall();
   }
}
