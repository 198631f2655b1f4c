/*
 * Returns sites whose names contain the query, ignoring case, taken from the inventory or, when it
 * holds none, from a fresh site listing.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finder class for site objects.
 */
class SiteFinder extends ScriptingObjectFinder {
   public SiteFinder(ISession session) {
      super(session);
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();

      Collection<Site> siteScriptingObjectList = getSiteScriptingObjects();
      for (ScriptingObject scriptingObject : siteScriptingObjectList) {
         // Both sides are lowercased before the substring test: query east matches US-East, and
         // the empty query that find passes matches every site.
         if (scriptingObject.getName().toLowerCase().contains(query.toLowerCase())) {
            scriptingObjectList.add(scriptingObject);
         }
      }

      return scriptingObjectList;
   }
}
