/*
 * Resolves a site to its recovery root folder and registers that folder in the session inventory
 * under the RecoveryFolder type. The folder is returned as a one-element list, matching the
 * list-returning contract of the folder finders.
 */
package com.vmware.srm.o11n.model.finder.relation;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.RecoveryFolder;
import com.vmware.srm.o11n.model.Site;

import java.util.ArrayList;
import java.util.List;

public class SiteRecoveryFolderRelationFinder extends RelationFinder {

    public SiteRecoveryFolderRelationFinder(ISession session) {
        super(session);
    }

    @Override
    public List<?> findChildrenInRelation(InventoryRef parent) {
        List<RecoveryFolder> recoveryFolderList = new ArrayList<>();
        // The parent reference must resolve to a site, because the generic return type is inferred
        // from this assignment.
        Site site = getScriptingObject(parent);
        RecoveryFolder rootFolder = site.getRecoveryRootFolder();
        // The list always has exactly one element, whatever getRecoveryRootFolder returned.
        recoveryFolderList.add(rootFolder);
        addToInventory("RecoveryFolder", rootFolder);
        return recoveryFolderList;
    }
    
}
