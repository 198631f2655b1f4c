/*
 * For each site, adds the recovery root folder and then every descendant recovery folder, each
 * filtered by the query through buildQueryResultForSrmObjects. A site that throws SrmException is
 * logged and skipped, and folders already added from it are kept.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.exception.SrmException;
import com.vmware.srm.o11n.model.RecoveryFolder;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RecoveryFolderFinder extends ScriptingObjectFinder {
   private static final Logger _logger =
         LoggerFactory.getLogger(RecoveryFolderFinder.class);

   public RecoveryFolderFinder(ISession session) {
      super(session);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<>();
      for (Site siteScriptingObject : getSiteScriptingObjects()) {
         try {
            RecoveryFolder rootFolder = siteScriptingObject
                  .getRecoveryRootFolder();
            // The root is checked under the caller's type, while descendants always use
            // "RecoveryFolder". The registry maps that key to this finder, so these match in
            // normal use.
            buildQueryResultForSrmObjects(scriptingObjectList, type, rootFolder,
                  query);
            buildQueryResultForRecoveryFolderObjects(scriptingObjectList,
                  rootFolder, query);
         } catch (SrmException e) {
            _logger.error("Site {} is inoperable", siteScriptingObject.getName());
         }
      }
      return scriptingObjectList;
   }

   /**
    * Recursively add all the Recovery Folder and its Children to
    * folderList
    *
    * @param folderList
    * @param parentRecoveryFolder
    * @param query - attribute to query
    */
   private void buildQueryResultForRecoveryFolderObjects(
         List<ScriptingObject> folderList,
         RecoveryFolder parentRecoveryFolder, String query) {
      // Pre-order traversal: each folder is added before its children. Example: Root with children
      // X (child X1) and Y gives X, X1, Y after Root. Non-matching folders are still descended.
      // Recursion stops at folders with no children.
      List<RecoveryFolder> recoveryFolderList = parentRecoveryFolder
            .listChildRecoveryPlanFolders();
      for (RecoveryFolder recoveryFolder : recoveryFolderList) {
         buildQueryResultForSrmObjects(folderList, "RecoveryFolder",
               recoveryFolder, query);
         buildQueryResultForRecoveryFolderObjects(folderList, recoveryFolder,
               query);
      }
   }
}
