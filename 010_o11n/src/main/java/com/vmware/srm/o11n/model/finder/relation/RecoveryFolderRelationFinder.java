/*
 * Lists the recovery folders nested directly in a recovery folder. Each one is registered in the
 * session inventory under the RecoveryFolder type before the list is returned.
 */
package com.vmware.srm.o11n.model.finder.relation;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.RecoveryFolder;

import java.util.List;

public class RecoveryFolderRelationFinder extends RelationFinder {

    public RecoveryFolderRelationFinder(ISession session) {
        super(session);
    }

    @Override
    public List<?> findChildrenInRelation(InventoryRef parent) {
        // The parent reference must resolve to a recovery folder, since the generic return type is
        // inferred from this assignment.
        RecoveryFolder folder = getScriptingObject(parent);
        List<RecoveryFolder> recoveryFolderList = folder.listChildRecoveryPlanFolders();
        for (RecoveryFolder fl : recoveryFolderList) {
            // An empty child list registers nothing and returns an empty list.
            addToInventory("RecoveryFolder", fl);
        }
        return recoveryFolderList;
    }

}
