/*
 * Supplies the callbacks that fill a folder Location for VM protection: one sets its type and
 * flags, one sets the production VM's source folder, and one sets the target folder from a
 * placeholder VM or an inventory mapping recommendation. Each returns a promise of a Consumer, so
 * the caller can resolve all lookups first and then apply the consumers to one Location. Both
 * folder lookups use searchParentFolder, which walks a VM's chain of vApps with the property
 * collector. Both then replace the found folder with its parent when that parent has a different
 * type.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.client.shared.data.VcLocationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.vms.actions.data.Location;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.pc.utils.PcResultErrorHandlers;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.function.Consumer;

class FolderLocationConsumerProvider {

   /**
    * Needs no lookups, so the consumer is resolved at once. Persistable starts true only when
    * there is no protected VM. A placeholder VM forces it false and disables editing; otherwise a
    * recommendation keeps it true only if the recommendation names no folder, and marks the target
    * as mapped.
    */
   static Promise<Consumer<Location>> getCommonConsumer(
         ManagedObjectReference protectedVm,
         ManagedObjectReference placeholderVm,
         InventoryMapper.MappingRecommendation recommendation) {

      return Promises.resolve((Consumer<Location>) folderLocation -> {
         folderLocation.setType(VcLocationType.folder);
         folderLocation.setPersistable(protectedVm == null);
         folderLocation.setEditable(placeholderVm == null);

         if (placeholderVm != null) {
            folderLocation.setPersistable(false);
         } else if (recommendation != null) {
            folderLocation
                  .setPersistable(folderLocation.isPersistable()
                        && recommendation.folder == null);
            folderLocation.setMappedTarget(true);
         }
      });
   }

   static Promise<Consumer<Location>> getSourceFolderConsumer(
         SrmServersView view,
         ManagedObjectReference productionVm) {

      // Without a production VM the Location gets no source at all.
      if (productionVm == null) {
         return Promises.resolve(BaseLocationConsumerProvider.EMPTY_CONSUMER);
      }

      Promise<MoRefData> productionVmParentFolderPromise =
            searchParentFolder(productionVm, view)
                  .thenCompose(folder -> folder == null
                        ? Promises.resolve(null)
                        : PCUtil
                        .<ManagedObjectReference>tryRetrieveProperty(view, folder,
                              "parent",
                              PcResultErrorHandlers.checkNoPermissionError())
                        .thenApply(parentFolder -> {
                           // When the folder's parent has a different managed-object type than the
                           // folder, the parent is used instead. A missing parent, with
                           // no-permission errors tolerated, keeps the folder.
                           if (parentFolder != null
                                 && !parentFolder.getType().equals(
                                       folder.getType())) {
                              return parentFolder;
                           }
                           return folder;
                        })
                        .thenApply(MoRefData::new));

      // The name lookup waits for the folder, and an absent folder gives an empty name.
      Promise<String> productionVmSourceNamePromise =
            productionVmParentFolderPromise.thenCompose(
                  folder -> folder == null
                        ? Promises.resolve("")
                        : ManagedObjectUtil.getName(view, folder));

      return productionVmParentFolderPromise
            .thenCombine(productionVmSourceNamePromise,
                  (sourceFolder, sourceName) -> folderLocation -> {
                     folderLocation.setSource(sourceFolder);
                     folderLocation.setSourceName(sourceName);
                  });
   }

   /**
    * The placeholder VM's folder takes precedence over the recommendation's folder; with neither,
    * the target stays null and its name empty.
    */
   static Promise<Consumer<Location>> getTargetFolderConsumer(
         SrmServersView view,
         ManagedObjectReference placeholderVm,
         InventoryMapper.MappingRecommendation recommendation) {

      Promise<ManagedObjectReference> targetFolderPromise =
            Promises.resolve(null);

      if (placeholderVm != null) {
         targetFolderPromise = searchParentFolder(placeholderVm, view);
      } else if (recommendation != null) {
         targetFolderPromise = Promises.resolve(recommendation.folder);
      }

      Promise<MoRefData> targetFolderWithFixPromise =
            targetFolderPromise.thenCompose(folderRef -> {
               if (folderRef == null) {
                  return Promises.resolve(null);
               }
               return PCUtil
                     .<ManagedObjectReference>tryRetrieveProperty(view, folderRef,
                           "parent",
                           PcResultErrorHandlers.checkNoPermissionError())
                     .thenApply(parentFolder -> {
                        // This is the same parent-type adjustment as for the source folder.
                        if (parentFolder != null
                              && !parentFolder.getType().equals(
                                    folderRef.getType())) {
                           return parentFolder;
                        }
                        return folderRef;
                     })
                     .thenApply(MoRefData::new);
            });

      Promise<String> targetNamePromise =
            targetFolderWithFixPromise.thenCompose(folder -> folder == null
                  ? Promises.resolve("")
                  : ManagedObjectUtil.getName(view, folder));

      return targetFolderWithFixPromise.thenCombine(targetNamePromise,
            (target, targetName) -> folderLocation -> {
               folderLocation.setTarget(target);
               folderLocation.setTargetName(targetName);
            });
   }

   /**
    * Reads the parent links of the VM and every vApp above it in one property-collector query. It
    * returns the first non-null folder found while scanning the results: a VM's own parent, or the
    * parentFolder of the outermost vApp, the one with no parentVApp. Nested vApps contribute
    * nothing, because their parentVApp is set.
    */
   private static Promise<ManagedObjectReference> searchParentFolder(
         ManagedObjectReference vm, SrmServersView view) {

      PropertyCollector.FilterSpec filterSpec =
            createParentFolderFilterSpec(vm);

      Promise<PcResult> pcResultPromise =
            PCUtil.retrieveProperties(view,
                  new PropertyCollector.FilterSpec[] { filterSpec });

      return pcResultPromise.thenApply(pcResult -> {
         ManagedObjectReference result = null;
         for (ManagedObjectReference moRef : pcResult.getMoRefs()) {
            String type = moRef.getType();
            if ("VirtualMachine".equals(type)) {
               result = (ManagedObjectReference)pcResult.tryGetProperty(
                     moRef, "parent",
                     PcResultErrorHandlers.checkNoPermissionError());
            } else if ("VirtualApp".equals(type)) {
               ManagedObjectReference parentFolder =
                     (ManagedObjectReference)pcResult.tryGetProperty(moRef,
                           "parentFolder",
                           PcResultErrorHandlers.checkNoPermissionError());
               ManagedObjectReference parentVApp =
                     (ManagedObjectReference)pcResult.tryGetProperty(moRef,
                           "parentVApp",
                           PcResultErrorHandlers.checkNoPermissionError());

               if (parentVApp == null && parentFolder != null) {
                  result = parentFolder;
               }
            }

            // Scanning stops at the first folder found, and null is returned when no object yields
            // one.
            if (result != null) {
               break;
            }
         }
         return result;
      });
   }

   /**
    * The object spec starts at the VM, follows its parentVApp, then keeps following
    * VirtualApp.parentVApp, so every level of nested vApps is included in the query.
    */
   private static PropertyCollector.FilterSpec createParentFolderFilterSpec(
         ManagedObjectReference vm) {

      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(vm);
      ObjectSpecBuilder.TraversalSpecBuilder vAppTraversal = specBuilder
            .traverseTo("parentVApp");
      ObjectSpecBuilder.TraversalSpecBuilder parentVappTraversal = vAppTraversal.traverseTo(
            "VirtualApp",
            "parentVApp");
      // Looping this traversal back to itself is what lets one query climb a vApp chain of any
      // depth.
      parentVappTraversal.loopTo(parentVappTraversal.getName());

      // Only these properties are requested, matching exactly what searchParentFolder reads for
      // each type.
      PropertyCollector.PropertySpec propertySpecVApp =
            new PropertyCollector.PropertySpec(
                  PCUtil.getTypeName("VirtualApp"),
                  false,
                  new String[] { "parentFolder", "parentVApp" });
      PropertyCollector.PropertySpec propertySpecVm =
            new PropertyCollector.PropertySpec(
                  PCUtil.getTypeName("VirtualMachine"),
                  false,
                  new String[] { "parent", "parentVApp" });

      return new PropertyCollector.FilterSpec(
            new PropertyCollector.PropertySpec[] { propertySpecVApp,
                  propertySpecVm },
            new PropertyCollector.ObjectSpec[] { specBuilder.build() }, true);
   }
}
