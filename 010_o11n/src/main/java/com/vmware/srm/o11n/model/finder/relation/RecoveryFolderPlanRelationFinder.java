/*
 * Lists the recovery plans held directly in a recovery folder. Each plan is registered in the
 * session inventory under the RecoveryPlan type, and the same list is returned.
 */
package com.vmware.srm.o11n.model.finder.relation;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.model.RecoveryFolder;
import com.vmware.srm.o11n.model.RecoveryPlan;

import java.util.List;

public class RecoveryFolderPlanRelationFinder extends RelationFinder {

    public RecoveryFolderPlanRelationFinder(ISession session) {
        super(session);
    }

    @Override
    public List<?> findChildrenInRelation(InventoryRef parent) {
        // The parent reference must resolve to a recovery folder, since the generic return type is
        // inferred from this assignment.
        RecoveryFolder folder = getScriptingObject(parent);
        List<RecoveryPlan> planList = folder.lisRecoveryPlans();
        for (RecoveryPlan plan : planList) {
            // The type string matches the relation name used for this finder in
            // RelationFinderRegistry.
            addToInventory("RecoveryPlan", plan);
        }
        return planList;
    }

}
