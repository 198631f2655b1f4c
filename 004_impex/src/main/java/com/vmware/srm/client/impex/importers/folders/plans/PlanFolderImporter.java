/*
 * Recreates the imported recovery plan folder tree under a given root folder on one SRM server. It
 * creates subfolders and the recovery plans whose recovery site matches this importer's side.
 * create starts from the configured root folder, and createFolders walks its children recursively:
 * folders through the inherited createFolder and then recursion, plans through PlanImporter. When
 * plan creation fails with DuplicateName, the code finds the existing plan by name in the folder's
 * cached child list and reuses it, and it updates that plan's network mappings first if the import
 * config allows overrides.
 */
package com.vmware.srm.client.impex.importers.folders.plans;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.impex.importers.folders.FolderImporter;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.fault.DuplicateName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates folders with recovery plans only.
 */
public class PlanFolderImporter extends FolderImporter {
   private static final Logger LOGGER = LoggerFactory.getLogger(PlanFolderImporter.class);

   /**
    * Builds each recovery plan on the server.
    */
   private final PlanImporter _creator;

   /**
    * Applied only to an already existing plan found after a DuplicateName failure, and only when
    * overriding protection settings is allowed.
    */
   private final PlanNetworkMappingsUpdater _updater;

   private final ManagedObjectReference _rootFolder;

   /**
    * Selects the server side; only plans whose isRecoverySiteLocal equals this flag are created by
    * this importer, and the others are skipped.
    */
   private final boolean _local;

   /**
    * Imports RP folder and the RPs inside (hierarchy included).
    */
   public PlanFolderImporter(
         ManagedObjectReference rootFolder, PcResult basicRPsPcResult,
         PlanImporter planImporter, PlanNetworkMappingsUpdater updater,
         boolean local) {
      // _srmService and _basicElementsPcResult, used below, are inherited from FolderImporter
      // rather than declared here.
      super(IContextUtil.getSrmService(local), basicRPsPcResult);
      this._creator = planImporter;
      this._updater = updater;
      this._rootFolder = rootFolder;
      this._local = local;
   }

   /**
    * Resolves to null when the imported config has no plan root folder or no root reference was
    * given; otherwise resolves once the whole tree has been processed.
    */
   public Promise<Promises.PromiseResultAccessor> create() {
      IeFolder parentFolder = ImpexImportSrmContext.get().getConfigurablesWrapper()
            .getRecoveryPlanRootFolder();

      if (parentFolder == null || _rootFolder == null) {
         LOGGER.warn("Invalid folder format");
         return Promises.resolve(null);
      }

      return createFolders(parentFolder, _rootFolder);
   }

   private Promise<Promises.PromiseResultAccessor> createFolders(
         IeFolder ieParentFolder, ManagedObjectReference parentMoRef) {
      if (ieParentFolder.getChildren() == null || parentMoRef == null) {
         LOGGER.debug("Plan folder, children or parent ref is null.");
         return Promises.resolve(null);
      }

      // created holds this level's child folder and plan promises; createdDeeper holds the
      // recursion into each subfolder plus one combined promise over created.
      List<Promise<ManagedObjectReference>> created = new ArrayList<>();
      List<Promise<Promises.PromiseResultAccessor>> createdDeeper = new ArrayList<>();
      Folder folder = _srmService.createStub(parentMoRef);

      for (Configurable ieChild : ieParentFolder.getChildren()) {
         if (ieChild instanceof IeFolder) {
            IeFolder childFolder = (IeFolder) ieChild;

            // On a null reference a localized error is recorded; the recursive call then receives
            // a null parent and resolves immediately through the check at the top, so that subtree
            // is skipped.
            Promise<ManagedObjectReference> childPromise = createFolder(
                  parentMoRef, folder, childFolder.getName()).onSuccess(folderMoRef -> {
                     if (folderMoRef == null) {
                        ImpexImportSrmContext.get().addError(
                              ImpexL10N.localize("plan.folder",
                                    childFolder.getName()));
                     }
                  });
            created.add(childPromise);
            // Recursion begins only after the child folder exists, so a subtree waits for its
            // parent while sibling folders are not chained to each other.
            createdDeeper.add(childPromise
                  .thenCompose(child -> createFolders(childFolder, child)));
         } else if (ieChild instanceof IeRecoveryPlan) {
            IeRecoveryPlan ieRp = (IeRecoveryPlan) ieChild;

            if (ieRp.isRecoverySiteLocal() == _local) {
               Promise<ManagedObjectReference> rpMoRefPromise = _creator.create(ieRp, parentMoRef)
                     .materialize().thenCompose(pr -> {
                        if (pr.isSuccessful()) {
                           LOGGER.info("Recovery plan '{}' successfully created.", ieRp.getName());
                           return Promises.resolve((ManagedObjectReference) pr.getResult());
                        }

                        // The error is recorded even for a duplicate name that is later resolved
                        // by reusing the existing plan.
                        String msg = ImpexL10N.localize("plan.create", ieRp.getName());
                        Exception error = pr.getError();
                        LOGGER.warn(msg, error);
                        ImpexImportSrmContext.get().addError(msg, error);
                        // On a duplicate name, the import continues with the existing plan of that
                        // name in this folder; if none is found, the original error is rejected.
                        if (error instanceof DuplicateName) {
                           ManagedObjectReference existingRp = getExistingRecoveryPlan(
                                 parentMoRef, ieRp.getName());
                           if (existingRp == null) {
                              LOGGER.debug("Recovery plan '{}' does not exist.", ieRp.getName());
                              return Promises.reject(error);
                           }

                           if (ImpexImportSrmContext.get().getImportConfig()
                                 .allowOverrideProtectionSettings()) {
                              return _updater.updateRecoveryPlan(ieRp, existingRp)
                                    .thenApply((ignore) -> existingRp);
                           }

                           return Promises.resolve(existingRp);
                        }

                        return Promises.reject(pr.getError());
                     });

               created.add(rpMoRefPromise);
            }
         } else {
            LOGGER.warn("Unexpected child type '{}'.", ieChild);
         }
      }

      // Example: a folder with 2 subfolders and 1 plan gives created 3 entries and createdDeeper 2
      // recursive promises plus this combined one, so the final wait covers both this level and
      // deeper levels.
      if (!created.isEmpty()) {
         createdDeeper.add(Promises.allWithException(created.toArray(new Promise[created.size()])));
      }

      if (createdDeeper.isEmpty()) {
         LOGGER.debug("No plan folder and children results.");
         return Promises.resolve(null);
      }

      // The combined result is discarded; callers only learn when processing has finished.
      return Promises.allWithException(createdDeeper.toArray(new Promise[createdDeeper.size()]))
            .thenApply((ignore) -> null);
   }

   /**
    * Searches the parent's childEntity list in _basicElementsPcResult rather than querying the
    * server; null arguments throw instead of returning null.
    */
   private ManagedObjectReference getExistingRecoveryPlan(ManagedObjectReference parent,
         String name) {
      if (parent == null || name == null) {
         throw new IllegalArgumentException("Arguments parent, name or both are null.");
      }

      ManagedObjectReference[] children = (ManagedObjectReference[]) _basicElementsPcResult
            .getProperty(parent, "childEntity");
      if (ArrayUtils.isEmpty(children)) {
         return null;
      }

      for (ManagedObjectReference child : children) {
         String type = child.getType();
         // Only children of the recovery plan type are compared; names are matched with exact,
         // case-sensitive equals, and the first match wins.
         if ("DrRecoveryRecoveryPlan".equals(type)) {
            String childName = (String) _basicElementsPcResult.getProperty(child, RECOVERY_PLAN
                  .INFO_.NAME);
            if (childName.equals(name)) {
               return child;
            }
         }
      }

      return null;
   }
}
