/*
 * Resolves the servers and service content of the current import or export run, for the local or
 * remote side as chosen by a boolean flag. Every accessor goes through getSrmServersDataWrapper,
 * which requires exactly one of the import and export contexts to be available.
 */
package com.vmware.srm.client.impex.utils;

import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;

public class IContextUtil {

    public static SrmServersView getSrmView() {
        return getSrmServersDataWrapper().getView();
    }

    public static SrmServer getSrmServer(boolean local) {
        SrmServersDataWrapper serversData = getSrmServersDataWrapper();
        return local ? serversData.getLocalPair().server() : serversData.getRemotePair().server();
    }

    public static SrmService getSrmService(boolean local) {
        return getSrmServer(local).service();
    }

    public static ServiceInstanceContent getSrmContent(boolean local) {
        SrmServersDataWrapper serversData = getSrmServersDataWrapper();
        return local ? serversData.getLocalContent() : serversData.getRemoteContent();
    }

    private static SrmServersDataWrapper getSrmServersDataWrapper() {
        // Equal availability means both contexts are present or neither is. Both cases are
        // rejected, with a message saying which, because the wrapper to use would otherwise be
        // ambiguous or missing.
        if (ImpexImportSrmContext.isAvailable() == ImpexExportSrmContext.isAvailable()) {
            throw new IllegalArgumentException(ImpexImportSrmContext.isAvailable() ? "Export and import contexts are available simultaneously."
                    : "No context is present");
        }
        return ImpexImportSrmContext.isAvailable()
                ? ImpexImportSrmContext.get().getServersDataWrapper()
                : ImpexExportSrmContext.getServersDataWrapper();
    }
}
