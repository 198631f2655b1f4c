/*
 * Copies a VM protection group's protected VM list into its export form. Each protected VM
 * reference is resolved, through the same property collector result, to its underlying VM
 * reference, and the ID builder turns that reference into an export ID.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups;

import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class GnrPgPropertiesConverter {

   public static void setFromVmodl(IeGnrVmProtectionGroup ieProtectionGroup,
                                   ManagedObjectReference vmProtectionGroup,
                                   PcResult pcResult) {
      ManagedObjectReference[] protectedVms =
            (ManagedObjectReference[]) pcResult.getProperty(vmProtectionGroup, "protectedVm");
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();
      // A null or empty protectedVm array gives an empty list, so setVms never gets null from
      // here; otherwise there is one ID per protected VM, in array order.
      List<String> protectedVmIds = ArrayUtils.isEmpty(protectedVms)
            ? Collections.emptyList()
            : Arrays.stream(protectedVms)
                  .map(protectedVm -> (ManagedObjectReference) pcResult.getProperty(protectedVm, PROTECTED_VM.VM_INFO_.VM))
                  .map(idBuilder::buildId)
                  .collect(Collectors.toList());
      ieProtectionGroup.setVms(protectedVmIds);
   }
}
