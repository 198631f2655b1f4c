/*
 * Resolves a site to its protection root folder and registers that folder in the session inventory
 * under the ProtectionFolder type. The folder is returned as a one-element list, so a site fits
 * the same list-returning contract as the folder finders.
 */
package com.vmware.srm.o11n.model.finder.relation;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ProtectionFolder;
import com.vmware.srm.o11n.model.Site;

import java.util.ArrayList;
import java.util.List;

public class SiteProtectionFolderRelationFinder extends RelationFinder {

    public SiteProtectionFolderRelationFinder(ISession session) {
        super(session);
    }

    @Override
    public List<?> findChildrenInRelation(InventoryRef parent) {
        List<ProtectionFolder> protectionFolderList = new ArrayList<>();
        // The parent reference must resolve to a site, because the generic return type is inferred
        // from this assignment.
        Site site = getScriptingObject(parent);
        ProtectionFolder rootFolder = site.getProtectionRootFolder();
        // The list always has exactly one element, whatever getProtectionRootFolder returned.
        protectionFolderList.add(rootFolder);
        addToInventory("ProtectionFolder", rootFolder);
        return protectionFolderList;
    }

}
