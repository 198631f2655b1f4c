/*
 * Base for the relation finders. It holds the session and gives subclasses two helpers that both
 * go through the session inventory: one resolves a parent reference to its scripting object, and
 * the other registers each found child.
 */
package com.vmware.srm.o11n.model.finder.relation;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.ScriptingObject;

public abstract class RelationFinder implements IRelationFinder {

    protected ISession _session;

    protected RelationFinder(ISession session) {
        _session = session;
    }

    /**
     * The return type is inferred from the caller's assignment, so call sites need no explicit
     * cast.
     */
    protected <T extends ScriptingObject> T getScriptingObject(InventoryRef parent) {
        return _session.getInventory().getScriptingObject(parent.getType(), parent.getId());
    }

    protected <T extends ScriptingObject> void addToInventory(String type, T so) {
        _session.getInventory().addToInventory(type, so);
    }
}
