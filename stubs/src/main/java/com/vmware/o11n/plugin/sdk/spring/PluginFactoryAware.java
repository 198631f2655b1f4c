/* Stand-in for the workflow host's plug-in SDK: a scripting object that is given the factory that made it. */
package com.vmware.o11n.plugin.sdk.spring;

public interface PluginFactoryAware {

   void setPluginFactory(AbstractSpringPluginFactory factory);
}
