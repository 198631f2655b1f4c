/*
 * Gathers the unreplicated datastores reported by every SRM site and concatenates them in site
 * order. Sites come from the inventory, or from a fresh listing when the inventory holds none.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.exception.SrmException;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finder class for unreplicated datastore objects.
 */
public class UnreplicatedDatastoreFinder extends ScriptingObjectFinder {
   public UnreplicatedDatastoreFinder(ISession session) {
      super(session);
   }

   private static final Logger _logger = LoggerFactory.getLogger(UnreplicatedDatastoreFinder.class);

   @SuppressWarnings("unchecked")
   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();

      Collection<Site> siteScriptingObjectList = getSiteScriptingObjects();
      for (Site siteScriptingObject : siteScriptingObjectList) {
         try {
            scriptingObjectList.addAll(siteScriptingObject.getUnreplicatedDatastores());
         } catch (SrmException e) {
            // Passing e as the last argument makes SLF4J log its stack trace. The loop then
            // continues, so a failing site adds nothing while the other sites still contribute
            // their datastores.
            _logger.error("Site {} is inoperable", siteScriptingObject.getName(), e);
         }
      }

      return scriptingObjectList;
   }
}
