/*
 * Concrete protection group folder export. It queries the groups under the shared root folder
 * together with the local storage manager, and builds the VM group converter from that result and
 * the domain infos of both sites. Storage-policy groups keep the inherited null converter, so they
 * are left out of this export.
 */
package com.vmware.srm.client.impex.exporters.groups;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.groups.IeSrmConfigSpProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeSrmConfigVmProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.SrmConfigVmProtectionGroupConverter;
import com.vmware.srm.client.impex.configurables.groups.VmProtectionGroupConverter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.impex.utils.GroupUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SrmConfigProtectionGroupFoldersExporter
      extends ProtectionGroupFolderExporter<IeSrmConfigVmProtectionGroup, IeSrmConfigSpProtectionGroup> {

   @Override
   protected Promise<PcResult> getProtectionGroups() {
      SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();
      ManagedObjectReference storageManager = serversData.getLocalContent().storageManager;
      // rootFolderMoRef comes from the parent's constructor, so this query and the tree walk start
      // at the same root.
      return GroupUtil.getProtectionGroups(serversData.getView(), rootFolderMoRef, storageManager);
   }

   @Override
   protected Promise<VmProtectionGroupConverter<IeSrmConfigVmProtectionGroup>> getVmpgExporter(
         PcResult pgPcResult) {
      // Both domain-info lookups start before the combine. The converter is created only when both
      // arrays have arrived, and it receives the local and remote infos in that order.
      Promise<DomainInfo[]> localDomainInfosPromise = GroupUtil.getDomainInfos(true);
      Promise<DomainInfo[]> remoteDomainInfosPromise = GroupUtil.getDomainInfos(false);

      return localDomainInfosPromise.thenCombine(
         remoteDomainInfosPromise,
         (localDomainInfos, remoteDomainInfos) -> new SrmConfigVmProtectionGroupConverter(
            pgPcResult,
            localDomainInfos,
            remoteDomainInfos));
   }
}
