/*
 * Rebuilds the local site's recovery plan folder tree as nested IeFolder objects. One property
 * collector query gets the plans and folders under the local root folder. getChildren then walks
 * childEntity from the root, recursing into folders and converting each plan through a single
 * RecoveryPlansExporter built over that same result. The returned list always holds exactly one
 * root folder.
 */
package com.vmware.srm.client.impex.exporters.folders;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.impex.exporters.Exporter;
import com.vmware.srm.client.impex.exporters.plans.RecoveryPlansExporter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.impex.utils.PlanUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoveryPlanFoldersExporter extends Exporter<IeFolder> {

   private static final Logger LOGGER = LoggerFactory.getLogger(RecoveryPlanFoldersExporter.class);

   @Override
   public Promise<List<IeFolder>> getConfigurables() {
      SrmServersDataWrapper serversData = ImpexExportSrmContext.getServersDataWrapper();
      String guid = serversData.getLocalPair().server().guid();
      // This reference is built from the same guid passed to getRootFolder. The root's name and
      // childEntity are read from pcResult under this reference.
      ManagedObjectReference root = ClientUtils.createMoRef(
         "DrFolder",
         "DrRecoveryRootFolder",
         guid);
      return PlanUtil.getRecoveryPlans(
         serversData.getView(),
         PlanUtil.getRootFolder(guid),
         RecoveryPlansExporter.getPropertySpec())
         .thenApply(pcResult -> {
            IeFolder ieRoot = new IeFolder();
            String name = (String) pcResult.getProperty(root, "name");
            ieRoot.setName(name);

            // One RecoveryPlansExporter wraps pcResult and is passed through the whole recursion,
            // so each plan is converted from the same query result.
            List<Configurable> children =
               getChildren(new RecoveryPlansExporter(pcResult), root, pcResult);
            ieRoot.setChildren(children);

            return Collections.singletonList(ieRoot);
         });
   }

   private List<Configurable> getChildren(
         RecoveryPlansExporter exporter,
         ManagedObjectReference parent,
         PcResult pcResult) {
      List<Configurable> srmChildren = new ArrayList<>();

      // An empty childEntity array gives an empty children list and ends the recursion at that
      // folder.
      ManagedObjectReference[] children =
         (ManagedObjectReference[]) pcResult.getProperty(parent, "childEntity");

      // Children keep childEntity order and folders are walked depth-first. For example, [folder
      // A, plan P, other X] becomes [IeFolder A, IeRecoveryPlan P], and X is only logged.
      Arrays.stream(children).forEach(child -> {
         String type = child.getType();
         if ("DrFolder".equals(type)) {
            String name = (String) pcResult.getProperty(child, "name");
            IeFolder ieFolder = new IeFolder();
            ieFolder.setName(name);
            ieFolder.setChildren(getChildren(exporter, child, pcResult));

            srmChildren.add(ieFolder);
         } else if ("DrRecoveryRecoveryPlan".equals(type)) {
            IeRecoveryPlan recoveryPlan = exporter.convertToIeRecoveryPlan(child);
            srmChildren.add(recoveryPlan);
         } else {
            LOGGER.error("Parent '{}' has child: '{}' with unexpected type.", parent, child);
         }
      });

      return srmChildren;
   }
}
