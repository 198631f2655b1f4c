package com.vmware.dr.client.shared.providers.inventory;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;

import java.util.List;

/**
 * Inventory delegate that also tells how to query around a node and which UI types to keep.
 */
public interface InventoryTreePathDelegateProvider extends InventoryDelegateProvider {
   ObjectSpecBuilder getSpecBuilder(MoRefData requestNode);

   /** UI types of the children to keep; empty keeps all. */
   List<String> getFilterTypes();
}
