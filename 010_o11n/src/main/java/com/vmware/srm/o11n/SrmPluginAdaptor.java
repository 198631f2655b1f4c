/*
 * Starts the plug-in in two steps. The constructor builds one VMODL context covering the vim and
 * drextapi binding packages and stores it in SrmPluginVmodlContext. createApplicationContext then
 * loads the Spring beans from pluginConfig.xml. Because SrmPluginVmodlContext accepts only one
 * value, constructing a second adaptor in the same class loader throws IllegalStateException.
 */
package com.vmware.srm.o11n;

import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginAdaptor;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 *
 * SrmPluginAdaptor holds necessary plugin configuration. Spring is initialized at plugin start-up
 * and plugin is ready to process calls.
 *
 */
public final class SrmPluginAdaptor extends AbstractSpringPluginAdaptor {

  private static final String DEFAULT_CONFIG = "com/vmware/srm/o11n/pluginConfig.xml";

  public static final String PLUGIN_NAME = "SRM";
  public static final String ROOT = "Root";
  public static final String VIM_CONTEXT = "com.vmware.vim.binding.vim";
  public static final String DREXTAPI_CONTEXT = "com.vmware.vim.binding.drextapi";

  public SrmPluginAdaptor() {
    final ClassLoader original = Thread.currentThread().getContextClassLoader();
    try {
      // The plug-in's own loader is made the context loader while the context is built, so the
      // binding classes resolve from the plug-in. The finally block restores the caller's loader
      // even when creating or storing the context fails.
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

      // Set global VMODL context
      final VmodlContext context = VmodlContext.createContext(VIM_CONTEXT, DREXTAPI_CONTEXT);
      SrmPluginVmodlContext.setVmodlContext(context);
    } finally {
      Thread.currentThread().setContextClassLoader(original);
    }
  }

  @Override
  protected ApplicationContext createApplicationContext(final ApplicationContext defaultParent) {
    final ClassPathXmlApplicationContext applicationContext =
        new ClassPathXmlApplicationContext(new String[] {DEFAULT_CONFIG}, false, defaultParent);
    applicationContext.setClassLoader(this.getClass().getClassLoader());
    applicationContext.refresh();
    return applicationContext;
  }
}
