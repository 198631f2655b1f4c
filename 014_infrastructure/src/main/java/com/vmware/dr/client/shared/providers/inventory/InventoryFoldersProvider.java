/*
 * Turns DrFolder children into FolderInventoryData nodes named from the shared query. It adds no
 * object specs, so the folders must already be in the query, as FolderRelatedChildrenProvider
 * ensures with one spec per child. It asks only for the name of DrFolder objects. getResultInt
 * builds one node for each reference it is given.
 */
package com.vmware.dr.client.shared.providers.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Child folders of a folder, with their names.
 */
public class InventoryFoldersProvider extends PCInventoryProvider<FolderInventoryData> {
   private static final String FOLDER_TYPE = "DrFolder";

   @Override
   protected Set<String> getSupportedMorefTypes() {
      return Collections.singleton(FOLDER_TYPE);
   }

   @Override
   public List<PropertyCollector.ObjectSpec> getObjectSpec(
         Collection<ManagedObjectReference> moRefs) {
      return Collections.emptyList();
   }

   @Override
   public List<PropertyCollector.PropertySpec> getPropertySpec() {
      return Collections.singletonList(PCUtil.createPropertySpec(FOLDER_TYPE, "name"));
   }

   @Override
   public Stream<FolderInventoryData> getResultInt(PcResult pcResult,
         Collection<ManagedObjectReference> moRefs, ServersView view) {
      // A null result or no references gives an empty stream, and no node is built.
      if (pcResult == null || moRefs.isEmpty()) {
         return Streams.empty();
      }
      return Streams.from(moRefs.stream().map(ref -> {
         FolderInventoryData folder = new FolderInventoryData();
         folder.setMoRef(new MoRefData(ref));
         // The name is null when the query returned no name for that folder.
         folder.setName(pcResult.tryGetProperty(ref, "name"));
         return folder;
      }).collect(Collectors.toList()));
   }
}
