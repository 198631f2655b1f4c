/*
 * Contract for listing the child objects of an inventory parent under one named relation.
 */
package com.vmware.srm.o11n.model.finder.relation;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.util.List;

public interface IRelationFinder {

    public List<?> findChildrenInRelation(InventoryRef parent);

}
