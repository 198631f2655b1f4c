/*
 * Lists the array managers under one site's storage manager with a property collector query and
 * converts the result to IeArrayManager objects. The inherited getConfigurables runs this for both
 * sites and joins the lists.
 */
package com.vmware.srm.client.impex.exporters.arrayManagers;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.arrayManagers.ArrayManagerConverter;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayManager;
import com.vmware.srm.client.impex.exporters.SingleSiteExporter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.List;

public class ArrayManagersExporter extends SingleSiteExporter<IeArrayManager> {

   @Override
   protected Promise<List<IeArrayManager>> getSingleSiteConfigurables(boolean local) {
      SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();

      ManagedObjectReference storageManager = local
         ? serversData.getLocalContent().storageManager
         : serversData.getRemoteContent().storageManager;

      // Both sites query through the same shared view; only the storage manager reference changes.
      // The converter gets that same reference, the query result and the local flag.
      return PCUtil.retrieveProperties(
         serversData.getView(),
         new PropertyCollector.FilterSpec[]{ArrayManagerConverter.getFilterSpec(storageManager)}).thenApply(
            pcResult -> ArrayManagerConverter.fromVmodl(storageManager, pcResult, local));
   }
}
