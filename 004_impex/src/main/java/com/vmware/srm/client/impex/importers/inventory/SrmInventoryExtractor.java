/*
 * Supplies the inventory traversal with the server data and configurables taken from the current
 * import context, reading ImpexImportSrmContext.get() afresh each time one is needed.
 */
package com.vmware.srm.client.impex.importers.inventory;

import com.vmware.srm.client.impex.tool.ConfigurablesWrapper;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;

public class SrmInventoryExtractor extends InventoryExtractor {

    @Override
    protected SrmServersDataWrapper getServersDataWrapper() {
        return ImpexImportSrmContext.get().getServersDataWrapper();
    }

    @Override
    protected ConfigurablesWrapper getConfigurablesWrapper() {
        return ImpexImportSrmContext.get().getConfigurablesWrapper();
    }

}
