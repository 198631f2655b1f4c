/*
 * Exports the local site's protection group folder tree as nested IeFolder objects.
 * getConfigurables first waits for the subclass's groups query. With that result it asks for the
 * VM group converter and the optional storage-policy converter, and combines them. It then walks
 * childEntity from the root, building folders and converting groups. rootFolderMoRef is built when
 * the object is created, from the local server guid in the export context, and subclasses use it
 * in their own queries.
 */
package com.vmware.srm.client.impex.exporters.groups;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.groups.IeProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeSpProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.SpProtectionGroupConverter;
import com.vmware.srm.client.impex.configurables.groups.VmProtectionGroupConverter;
import com.vmware.srm.client.impex.exporters.Exporter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports the local site's protection group folder tree. Subclasses supply the groups query and
 * the converters for V and, if they export storage-policy groups, for S.
 */
public abstract class ProtectionGroupFolderExporter<V extends IeVmProtectionGroup, S extends IeSpProtectionGroup>
      extends Exporter<IeFolder> {
   private static final Logger LOGGER = LoggerFactory.getLogger(ProtectionGroupFolderExporter.class);

   /**
    * This initializer reads the export context at construction, so an instance can only be created
    * after the context holds the server data.
    */
   protected final ManagedObjectReference rootFolderMoRef = ClientUtils.createMoRef(
      "DrFolder",
      "DrReplicationRootFolder",
      ImpexExportSrmContext.getServersDataWrapper().getLocalPair().server().guid());

   @Override
   public Promise<List<IeFolder>> getConfigurables() {
      // thenCompose is needed because both converters are built from pgPcResult. Both converter
      // promises are requested before the combine, and the tree is built only after both have
      // completed.
      return getProtectionGroups().thenCompose(pgPcResult -> getVmpgExporter(pgPcResult)
         .thenCombine(getSppgExporter(pgPcResult), (vmpgExporter, sppgExporter) -> {
            IeFolder ieRoot = new IeFolder();
            String name = (String) pgPcResult.getProperty(rootFolderMoRef, "name");
            ieRoot.setName(name);

            List<Configurable> children = getChildren(rootFolderMoRef, pgPcResult, vmpgExporter, sppgExporter);
            ieRoot.setChildren(children);

            return Collections.singletonList(ieRoot);
         }));
   }

   /**
    * The result must include rootFolderMoRef and every folder and group beneath it, because name
    * and childEntity are read from it for each node.
    */
   protected abstract Promise<PcResult> getProtectionGroups();

   /**
    * The promise must not resolve to null: each VM group calls fromVmodl on this converter
    * directly.
    */
   protected abstract Promise<VmProtectionGroupConverter<V>> getVmpgExporter(PcResult pgPcResult);

   /**
    * A null converter (the default) leaves the storage-policy groups out of the export.
    */
   protected Promise<SpProtectionGroupConverter<S>> getSppgExporter(PcResult pgPcResult) {
      return Promises.resolve(null);
   }

   /**
    * Maps each child to a Configurable, uses null for a child to skip, and filters the nulls out
    * at the end, keeping childEntity order.
    */
   private List<Configurable> getChildren(
         ManagedObjectReference parent,
         PcResult pgPcResult,
         VmProtectionGroupConverter<V> vmpgExporter,
         SpProtectionGroupConverter<S> sppgExporter) {

      ManagedObjectReference[] childrenMoRefs =
         (ManagedObjectReference[]) pgPcResult.getProperty(parent, "childEntity");
      // Every exported group gets an id built from its MoRef by the shared IdBuilder.
      IdBuilder idBuilder = ImpexExportSrmContext.getIdBuilder();

      return Arrays.stream(childrenMoRefs).map(child -> {
         String type = child.getType();
         switch (type) {
            case "DrFolder": {
               // Nested folders are built before their parent IeFolder, depth-first.
               List<Configurable> grandChildren = getChildren(child, pgPcResult, vmpgExporter, sppgExporter);

               IeFolder ieFolder = new IeFolder();
               String name = (String) pgPcResult.getProperty(child, "name");
               ieFolder.setName(name);
               ieFolder.setChildren(grandChildren);
               return ieFolder;
            }
            case "DrReplicationVmProtectionGroup": {
               IeProtectionGroup ieVmPg = vmpgExporter.fromVmodl(child);
               ieVmPg.setId(idBuilder.buildId(child));
               return ieVmPg;
            }
            case "DrReplicationStorageProfileProtectionGroup": {
               // With no storage-policy converter, these groups drop out in the final filter. For
               // example, [folder, VM group, SP group] becomes [IeFolder, VM group].
               if (sppgExporter == null) {
                  return null;
               }
               IeProtectionGroup ieSpPg = sppgExporter.fromVmodl(child);
               ieSpPg.setId(idBuilder.buildId(child));
               return ieSpPg;
            }
            default:
               // Unknown child types are logged and become null, so the filter removes them.
               LOGGER.error("Parent '{}' has child: '{}' with unexpected type.", parent, child);
               return null;
         }
      }).filter(Objects::nonNull).collect(Collectors.toList());
   }
}
