/*
 * Builds a one-element list with a Summary of the export: plugin build number and version, a
 * millisecond timestamp, and the names of the local and remote sites.
 */
package com.vmware.srm.client.impex.exporters.basicInfo;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.basicInfo.Summary;
import com.vmware.srm.client.impex.exporters.Exporter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.topology.impl.utils.PluginVersion;

import java.util.Collections;
import java.util.List;

public class SummaryExporter extends Exporter<Summary> {

   @Override
   public Promise<List<Summary>> getConfigurables() {
      SrmServersDataWrapper serversDataWrapper =
         ImpexExportSrmContext.getServersDataWrapper();
      // thenCombine waits for both site names. The timestamp is read inside the lambda, so it
      // marks when both names arrived, not when the call began.
      return serversDataWrapper
         .getLocalServer()
         .getName().thenCombine(
            serversDataWrapper.getRemoteServer().getName(),
            (localSiteName, remoteSiteName) -> new Summary(
               PluginVersion.getBuildNumber(),
               PluginVersion.getVersion(),
               System.currentTimeMillis(),
               localSiteName,
               remoteSiteName)
      )
      .thenApply(Collections::singletonList);
   }
}
