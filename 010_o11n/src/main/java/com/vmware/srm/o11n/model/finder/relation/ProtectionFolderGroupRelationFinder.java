/*
 * Lists the protection groups held directly in a protection folder and registers each one in the
 * session inventory under the ProtectionGroup type. The same list it registered is then returned
 * to the caller.
 */
package com.vmware.srm.o11n.model.finder.relation;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ProtectionFolder;
import com.vmware.srm.o11n.model.ProtectionGroup;

import java.util.List;

public class ProtectionFolderGroupRelationFinder extends RelationFinder {

    public ProtectionFolderGroupRelationFinder(ISession session) {
        super(session);
    }

    @Override
    public List<?> findChildrenInRelation(InventoryRef parent) {
        // The element type is inferred from this assignment, so the parent reference must resolve
        // to a protection folder.
        ProtectionFolder folder = getScriptingObject(parent);
        List<ProtectionGroup> groupList = folder.listProtectionGroups();
        for (ProtectionGroup group : groupList) {
            // The type string matches the relation name this finder is registered under in
            // RelationFinderRegistry.
            addToInventory("ProtectionGroup", group);
        }
        return groupList;
    }

}
