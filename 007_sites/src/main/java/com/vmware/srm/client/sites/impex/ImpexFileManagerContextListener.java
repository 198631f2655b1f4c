/*
 * Points ImpexFileManager at the web application's real path when the servlet context starts, then
 * empties the impex directory of leftover files.
 */
package com.vmware.srm.client.sites.impex;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpexFileManagerContextListener implements ServletContextListener {

   private static final Logger LOGGER = LoggerFactory.getLogger(ImpexFileManagerContextListener.class);


   @Override
   public void contextInitialized(ServletContextEvent sce) {
      String realPath = sce.getServletContext().getRealPath("");
      // Each step is caught and logged on its own so a failure does not stop startup; if init
      // fails, cleanUpImpexDir throws as well and that is logged too.
      try {
         ImpexFileManager.init(realPath);
      } catch (Exception e) {
         LOGGER.error("Failed to init impex file manager.", e);
      }

      try {
         ImpexFileManager.cleanUpImpexDir();
      } catch (Exception e) {
         LOGGER.error("Failed to clean up impex directory.", e);
      }
   }

   @Override
   public void contextDestroyed(ServletContextEvent sce) {
      // nothing to clean up
   }
}
