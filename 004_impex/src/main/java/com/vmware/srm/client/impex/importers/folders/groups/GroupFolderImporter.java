/*
 * Imports the protection-group folder tree from the import configuration. Starting at the root, it
 * recursively creates sub-folders and VM protection groups on the server and records each group's
 * import id against a server reference. create() first resolves array-pair keys, then
 * createFolders walks each folder's children, merging one promise per child into a stream, while
 * processFolder starts a folder's own children only after that folder exists. processVmPg passes
 * the creation outcome to getPgPromise, which maps the id (to the peer group on the remote path)
 * or, on a duplicate name, finds the existing group in the parent's cached childEntity property;
 * VMs are then protected. Group failures are logged and added to the context's errors, and the
 * shared idToMoRef map is filled from callbacks of many promise branches.
 */
package com.vmware.srm.client.impex.importers.folders.groups;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.groups.IeProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeSrmConfigVmProtectionGroup;
import com.vmware.srm.client.impex.importers.folders.FolderImporter;
import com.vmware.srm.client.impex.importers.folders.groups.vm.ProtectedVmUpdater;
import com.vmware.srm.client.impex.importers.folders.groups.vm.RecoveryLocationSettingsConverter;
import com.vmware.srm.client.impex.importers.folders.groups.vm.VmGroupImporter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.ArrayManagerUtil;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.fault.DuplicateName;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for creation of all children of a folder that belongs to ProtectionGroup hierarchy.
 */
public class GroupFolderImporter extends FolderImporter {
   private static final Logger LOGGER = LoggerFactory.getLogger(GroupFolderImporter.class);
   /**
    * Server folder matching the configuration's protection-group root; create() returns an empty
    * lookup when it is null.
    */
   private final ManagedObjectReference _rootFolder;
   /**
    * Creates each VM protection group and later protects its VMs; the constructor rejects null.
    */
   private final VmGroupImporter _vmPgCreator;
   private final ProtectedVmUpdater _protectedVmUpdater;

   public GroupFolderImporter(ManagedObjectReference rootFolder, PcResult basicPGsPcResult,
         VmGroupImporter vmPgCreator, RecoveryLocationSettingsConverter rlsConverter,
         InventoryExtractor.InventoryLookup inventory) {
      // Passing true selects the same service that peerProtectionGroup uses when its isMoRefLocal
      // flag is true.
      super(IContextUtil.getSrmService(true), basicPGsPcResult);
      Validate.notNull(vmPgCreator);
      _vmPgCreator = vmPgCreator;
      _rootFolder = rootFolder;
      // Used only on the duplicate-name path, and only when overriding protection settings is
      // allowed.
      _protectedVmUpdater = new ProtectedVmUpdater(rlsConverter, inventory);
   }

   /**
    * Returns a lookup from import group id to server reference; it is empty when the root is
    * missing or has no children, otherwise it is built after every branch finishes.
    */
   public Promise<GroupImporter.GroupsLookup> create() {
      final ImpexImportSrmContext context = ImpexImportSrmContext.get();

      // Get root folder.
      final IeFolder parentFolder = context.getConfigurablesWrapper().getProtectionGroupRootFolder();
      if (parentFolder == null || _rootFolder == null) {
         LOGGER.warn("Invalid folder format.");
         return Promises.resolve(new GroupImporter.GroupsLookup(Collections.emptyMap()));
      }

      // If no children - nothing to do.
      if (CollectionUtils.isEmpty(parentFolder.getChildren())) {
         return Promises.resolve(new GroupImporter.GroupsLookup(Collections.emptyMap()));
      }

      // Call creation routine.
      final Map<String, ManagedObjectReference> idToMoRef = new ConcurrentHashMap<>();
      // Array-pair keys are resolved once and shared by every VM group creation in the tree.
      final ManagedObjectReference storageManager = context.getServersDataWrapper().getLocalContent().storageManager;

      // The lookup wraps the same map the recursion fills, so it is built only after
      // createFolders' promise completes.
      return ArrayManagerUtil.getArrayPairKeyToMoRef(IContextUtil.getSrmView(), storageManager).thenCompose(
            arrayPairKeyToMoRef -> createFolders(parentFolder, _rootFolder, idToMoRef, arrayPairKeyToMoRef))
            .thenApply(ready -> new GroupImporter.GroupsLookup(idToMoRef));
   }

   private Promise<Void> createFolders(IeFolder ieParentFolder, ManagedObjectReference parentMoRef,
         Map<String, ManagedObjectReference> idToMoRef, Map<String, ManagedObjectReference> arrayPairKeyToMoRef) {
      // A null parent reference comes from processFolder when folder creation yielded null; that
      // subtree is skipped and resolves at once.
      if (ieParentFolder == null || ieParentFolder.getChildren() == null || parentMoRef == null) {
         LOGGER.debug("Group folder, children or parent ref is null.");
         return Promises.resolve(null);
      }

      // Each child's promise is merged into one stream so siblings proceed independently; collect
      // below waits for all of them.
      Stream<Void> current = Streams.empty();

      for (Configurable ieChild : ieParentFolder.getChildren()) {
         if (ieChild instanceof IeFolder) {
            current = current.merge(processFolder(parentMoRef, (IeFolder) ieChild, idToMoRef, arrayPairKeyToMoRef));
            continue;
         }

         if (ieChild instanceof IeSrmConfigVmProtectionGroup) {
            current = current
                  .merge(processVmPg(parentMoRef, (IeSrmConfigVmProtectionGroup) ieChild, idToMoRef, arrayPairKeyToMoRef));
            continue;
         }

         // Other child types are skipped without failing the import.
         LOGGER.warn("Unexpected child type '{}'.", ieChild);
      }

      // The collected values are discarded; the caller only needs completion.
      return current.collect().thenApply(unused -> null);
   }

   private Promise<Void> processFolder(ManagedObjectReference parentMoRef, IeFolder childFolder,
         Map<String, ManagedObjectReference> idToMoRef, Map<String, ManagedObjectReference> arrayPairKeyToMoRef) {
      // Create folder.
      Folder parent = (Folder) _srmService.createStub(parentMoRef);
      // When creation yields null, a localized error is recorded and the null then flows into
      // createFolders, which skips this folder's children.
      Promise<ManagedObjectReference> childPromise = createFolder(parentMoRef, parent, childFolder.getName())
            .onSuccess(folderMoRef -> {
               if (folderMoRef == null) {
                  ImpexImportSrmContext.get().addError(ImpexL10N.localize("group.folder", childFolder.getName()));
               }
            });

      // Children need this folder's reference as their parent, so they start only after it is
      // created.
      return childPromise.thenCompose(child -> createFolders(childFolder, child, idToMoRef, arrayPairKeyToMoRef));
   }

   /**
    * Each stage is materialized so the next one sees success or failure as a result, letting a
    * failed group be reported here instead of rejecting the merged stream.
    */
   private Promise<Void> processVmPg(ManagedObjectReference parentMoRef, IeSrmConfigVmProtectionGroup ieVmPg,
         Map<String, ManagedObjectReference> idToMoRef, Map<String, ManagedObjectReference> arrayPairKeyToMoRef) {
      // Create VM protection group.
      return _vmPgCreator.createVmProtectionGroup(ieVmPg, parentMoRef, arrayPairKeyToMoRef)
            .materialize()
            .thenCompose(vmPgPromiseResult -> getPgPromise(vmPgPromiseResult, ieVmPg, parentMoRef, idToMoRef))
            .materialize()
            .thenCompose(result -> {
               // Reached when creation failed for a reason other than a duplicate name, the
               // duplicate could not be found, or peer or RLS work failed; VM protection is then
               // skipped.
               if (!result.isSuccessful()) {
                  String message = ImpexL10N.localize("group.create.vmpg", ieVmPg.getName());
                  LOGGER.warn(message, result.getError());
                  ImpexImportSrmContext.get().addError(message, result.getError());
                  return Promises.resolve(null);
               }

               // Protect VMs of the created or pre-existing ProtectionGroup.
               return _vmPgCreator.protectVms(ieVmPg, result.getResult());
            })
            .materialize()
            .thenApply(result -> null);
   }

   /**
    * Decides which reference is stored under the group's import id and which is returned for VM
    * protection; the two differ when the protected site is remote.
    */
   private Promise<ManagedObjectReference> getPgPromise(PromiseResult<ManagedObjectReference> pgPromiseResult,
         IeProtectionGroup iePg, ManagedObjectReference parent, Map<String, ManagedObjectReference> idToMoRef) {
      final String name = iePg.getName();
      final String id = iePg.getId();

      if (pgPromiseResult.isSuccessful()) {
         // PG created successfully.
         LOGGER.info("ProtectionGroup '{}' was created successfully.", name);
         final ManagedObjectReference pgMoRef = pgPromiseResult.getResult();

         // Gather peer PG if it is remote.
         if (!iePg.isProtectedSiteLocal()) {
            // Remote protected site: the peer is fetched through the non-local service (false);
            // the peer group goes into the map while the newly created reference is returned.
            final Promise<ProtectionGroup.Peer> peerPromise = peerProtectionGroup(pgMoRef, false);
            return peerPromise.thenApply(peer -> {
               // The peer PG is used as the mapping for the ID.
               idToMoRef.put(id, peer.getGroup());
               return pgMoRef;
            });
         }

         // Since PG is local we can return it.
         idToMoRef.put(id, pgMoRef);
         // Local protected site: the same reference is stored and returned.
         return Promises.resolve(pgMoRef);
      } else {
         // Error in PG creation flow.
         LOGGER.warn("Failed to create ProtectionGroup '{}', error: '{}'.", name, pgPromiseResult.getError());

         // If duplicate name we need to retrieve pre-existing pg.
         if (pgPromiseResult.getError() instanceof DuplicateName) {
            // Synchronous search over the parent folder's cached properties, not a server call.
            final ManagedObjectReference existingPg = getExistingProtectionGroup(parent, name);
            if (existingPg == null) {
               LOGGER.debug("Protection group with ID '{}' and name '{}' does not exist.", iePg.getId(), name);
               // Rejects with the original DuplicateName so processVmPg reports the failure.
               return Promises.reject(pgPromiseResult.getError());
            }

            // Add error indicating that a duplicate pg was found.
            ImpexImportSrmContext.get()
                  .addError(ImpexL10N.localize("group.create", name), pgPromiseResult.getError());

            // Update id to MoRef map with retrieved pg.
            idToMoRef.put(id, existingPg);

            // Either return local pg moref directly or first peer it then return retrieved remote pg moref.
            Promise<ManagedObjectReference> pgPromise;
            // Here the existing reference is stored in the map before peering, and on the remote
            // path the returned value is the peer group, looked up through the local service
            // (true).
            if (iePg.isProtectedSiteLocal()) {
               // Return local pg moref.
               pgPromise = Promises.resolve(existingPg);
            } else {
               // Gather peer PG for remote pg.
               pgPromise = peerProtectionGroup(existingPg, true)
                     .thenApply(ProtectionGroup.Peer::getGroup)
                     .onSuccess(res -> LOGGER.debug("Successfully retrieved protection group with ID '{}' and name '{}'.",
                           iePg.getId(), name))
                     .onError(
                           err -> LOGGER.warn("Failed to retrieve protection group with ID '{}' and name '{}'.",
                                 iePg.getId(), name, err));
            }

            // RLS is reconfigured only for VM groups and only when the import allows overriding;
            // the promise still resolves to the group reference.
            if (ImpexImportSrmContext.get().getImportConfig().allowOverrideProtectionSettings() &&
                  iePg instanceof IeSrmConfigVmProtectionGroup) {
               // Update RLS for VMs which are part of pre-existing VM Protection Group.
               return pgPromise.thenCompose(pgMoRef -> _protectedVmUpdater
                     .reconfigureProtectedVmsRls((IeSrmConfigVmProtectionGroup) iePg, pgMoRef)
                     .thenApply(unused -> pgMoRef));
            }

            return pgPromise;
         } else {
            // Any other creation error is passed on unchanged for processVmPg to report.
            return Promises.reject(pgPromiseResult.getError());
         }
      }
   }

   /**
    * Turns the callback-style getPeerBasicInfo into a promise; isMoRefLocal chooses which service
    * builds the stub.
    */
   private Promise<ProtectionGroup.Peer> peerProtectionGroup(ManagedObjectReference pgMoRef, boolean isMoRefLocal) {
      final ProtectionGroup pg = (ProtectionGroup) IContextUtil.getSrmService(isMoRefLocal).createStub(pgMoRef);
      final FuturePromise<ProtectionGroup.Peer> peerPromise = new FuturePromise<>();
      pg.getPeerBasicInfo(peerPromise);
      return peerPromise;
   }

   /**
    * Scans the parent's childEntity from the cached property result and compares names only for
    * children of type DrReplicationVmProtectionGroup; e.g. children [a folder, group "A"] with
    * name "A" return the group's reference, and no match returns null.
    */
   private ManagedObjectReference getExistingProtectionGroup(ManagedObjectReference parent, String name) {
      // Null arguments are rejected with an exception instead of returning null, so a null from
      // this method means only that no match was found.
      if (parent == null || name == null) {
         throw new IllegalArgumentException("Arguments parent, name or both are null.");
      }

      final ManagedObjectReference[] children = (ManagedObjectReference[]) _basicElementsPcResult.getProperty(parent,
            "childEntity");
      for (ManagedObjectReference child : children) {
         final String type = child.getType();
         if ("DrReplicationVmProtectionGroup".equals(type)) {
            final String childName = (String) _basicElementsPcResult.getProperty(child,
                  PROTECTION_GROUP.BASIC_SETTINGS_.NAME);
            if (childName.equals(name)) {
               return child;
            }
         }
      }

      return null;
   }
}
