/*
 * For each site, adds the protection root folder and then every descendant protection folder, each
 * filtered by the query through buildQueryResultForSrmObjects. A site that throws SrmException is
 * logged and skipped, and any folders already added from it stay in the list.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.exception.SrmException;
import com.vmware.srm.o11n.model.ProtectionFolder;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProtectionFolderFinder extends ScriptingObjectFinder {
   private static final Logger _logger =
         LoggerFactory.getLogger(ProtectionFolderFinder.class);

   public ProtectionFolderFinder(ISession session) {
      super(session);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<>();
      for (Site siteScriptingObject : getSiteScriptingObjects()) {
         try {
            ProtectionFolder rootFolder = siteScriptingObject
                  .getProtectionRootFolder();
            // The root is checked under the caller's type, while descendants are always checked
            // under "ProtectionFolder". The registry maps that key to this finder, so the two
            // agree in normal use.
            buildQueryResultForSrmObjects(scriptingObjectList, type, rootFolder,
                  query);
            buildQueryResultForProtectionFolderObjects(scriptingObjectList,
                  rootFolder, query);
         } catch (SrmException e) {
            _logger.error("Site {} is inoperable", siteScriptingObject.getName());
         }
      }
      return scriptingObjectList;
   }

   /**
    * Recursively add all the Protection Folder and its Children to
    * folderList
    *
    * @param folderList
    * @param parentProtectionFolder
    * @param query - attribute to query
    */
   private void buildQueryResultForProtectionFolderObjects(
         List<ScriptingObject> folderList,
         ProtectionFolder parentProtectionFolder, String query) {
      // Pre-order traversal: a parent is added before its children. Example: Root with children A
      // (child A1) and B gives A, A1, B after Root. A folder that fails the query is still
      // descended, so its matching children are found. The recursion ends at folders with no
      // children.
      List<ProtectionFolder> protectionFolderList = parentProtectionFolder
            .listChildProtectionGroupFolders();
      for (ProtectionFolder protectionFolder : protectionFolderList) {
         buildQueryResultForSrmObjects(folderList, "ProtectionFolder",
               protectionFolder, query);
         buildQueryResultForProtectionFolderObjects(folderList, protectionFolder,
               query);
      }
   }
}
