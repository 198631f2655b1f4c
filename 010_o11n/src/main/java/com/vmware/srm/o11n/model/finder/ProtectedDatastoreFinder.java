/*
 * Collects the protected datastores of every site's SAN-replicated protection groups. Each
 * datastore is filtered by the query through buildQueryResultForSrmObjects. A site that throws
 * SrmException is logged and skipped, so one failing site does not stop results from the others.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.exception.SrmException;
import com.vmware.srm.o11n.model.ProtectedDatastore;
import com.vmware.srm.o11n.model.ProtectionGroup;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtectedDatastoreFinder extends ScriptingObjectFinder {
   private static final Logger _logger =
         LoggerFactory.getLogger(ProtectedDatastoreFinder.class);

   public ProtectedDatastoreFinder(ISession session) {
      super(session);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<>();
      for (Site siteScriptingObject : getSiteScriptingObjects()) {
         try {
            for (ProtectionGroup group : siteScriptingObject
                  .getProtectionGroups()) {
               // A group is skipped unless its replicationType equals the san constant's name; a
               // null replicationType also fails this equals check and is skipped.
               if (!com.vmware.vim.binding.drextapi.ProtectionGroup.ReplicationType.san.toString()
                     .equals(group.replicationType)) {
                  continue;
               }
               for (ProtectedDatastore datastore : group.getProtectedDatastore()) {
                  buildQueryResultForSrmObjects(scriptingObjectList, type,
                        datastore, query);
               }
            }
         } catch (SrmException e) {
            // Only the site name is logged. Datastores already added from this site before the
            // failure stay in the returned list.
            _logger.error("Site {} is inoperable", siteScriptingObject.getName());
         }
      }
      return scriptingObjectList;
   }
}
