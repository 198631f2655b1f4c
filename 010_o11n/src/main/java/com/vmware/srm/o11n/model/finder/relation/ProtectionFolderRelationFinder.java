/*
 * Lists the protection folders nested directly in a protection folder. Each one is registered in
 * the session inventory under the ProtectionFolder type, and then the list is returned.
 */
package com.vmware.srm.o11n.model.finder.relation;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ProtectionFolder;

import java.util.List;

public class ProtectionFolderRelationFinder extends RelationFinder {

    public ProtectionFolderRelationFinder(ISession session) {
        super(session);
    }

    @Override
    public List<?> findChildrenInRelation(InventoryRef parent) {
        // The parent reference must resolve to a protection folder, since the generic return type
        // is inferred from this assignment.
        ProtectionFolder folder = getScriptingObject(parent);
        List<ProtectionFolder> protectionFolderList = folder.listChildProtectionGroupFolders();
        for (ProtectionFolder fl : protectionFolderList) {
            // An empty child list registers nothing and returns an empty list.
            addToInventory("ProtectionFolder", fl);
        }
        return protectionFolderList;
    }

}
