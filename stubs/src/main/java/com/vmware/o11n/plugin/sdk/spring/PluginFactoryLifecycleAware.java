/* Stand-in for the workflow host's plug-in SDK: a scripting object told when its factory goes away. */
package com.vmware.o11n.plugin.sdk.spring;

public interface PluginFactoryLifecycleAware {

   void beforeFactoryUninstall();
}
