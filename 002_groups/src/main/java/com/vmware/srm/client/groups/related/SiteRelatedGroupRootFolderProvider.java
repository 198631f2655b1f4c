/*
 * Finds the protection group root folder of one SRM server and offers it as a single
 * non-expandable inventory item. It first fetches the server's service content. It then runs one
 * property-collector query that starts at the replication manager, follows protectionGroupFolder
 * and also reads the site names. The first DrFolder in the answer is retyped to
 * DrReplicationRootFolder and given a localized label, so the answer holds at most one folder.
 */
package com.vmware.srm.client.groups.related;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.client.shared.providers.SitesNameProvider;
import com.vmware.dr.client.shared.providers.related.RelatedObjectsProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SiteRelatedGroupRootFolderProvider
      implements RelatedObjectsProvider<SrmServer, FolderInventoryData> {

   /**
    * Only its view is used, and that view must be an SrmServersView.
    */
   private SrmRequestContext _context;

   public SiteRelatedGroupRootFolderProvider(SrmRequestContext context) {
      _context = context;
   }

   @Override
   public Promise<? extends Collection<FolderInventoryData>> getRelatedObjects(SrmServer source) {
      // The context view must be an SrmServersView; otherwise the cast throws.
      SrmServersView view = (SrmServersView) _context.view();
      // The content carries the site UUID and the replication manager reference, so the folder
      // query can only start once it resolves.
      return source.service().getContent()
            .thenCompose(srmContent -> getGroupRootFolderFromSite(view, srmContent));
   }

   private Promise<? extends Collection<FolderInventoryData>> getGroupRootFolderFromSite(
         SrmServersView view, ServiceInstanceContent srmContent) {

      ManagedObjectReference siteMoref = ClientUtils.createMoRef("DrServiceInstance",
            "DrServiceInstance", srmContent.getSiteUuid());
      PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(getObjectSpec(srmContent, siteMoref),
            getPropertySpecs());
      Promise<PcResult> rootFolderResultPromise = PCUtil.retrieveProperties(view,
            new PropertyCollector.FilterSpec[] { filter });

      return rootFolderResultPromise.thenApply(pcResult -> {
         List<FolderInventoryData> result = new ArrayList<>();
         // A null or empty result gives an empty list instead of failing.
         if (pcResult == null || pcResult.getMoRefs().isEmpty()) {
            return result;
         }

         // Only DrFolder references are candidates; every other type in the combined result is
         // ignored.
         List<ManagedObjectReference> rootFolderRefs =
               pcResult.getMoRefs().stream().filter(moref -> "DrFolder".equals(moref.getType()))
                     .collect(Collectors.toList());

         // no root folder may be returned
         ManagedObjectReference ref = rootFolderRefs.isEmpty() ? null : rootFolderRefs.get(0);
         if (ref == null) {
            return result;
         }

         // Keeps the value and server GUID but uses the UI type DrReplicationRootFolder; for
         // example, DrFolder f-1 becomes DrReplicationRootFolder f-1.
         ManagedObjectReference uiRootFolderRef = ClientUtils.createMoRef("DrReplicationRootFolder",
               ref.getValue(), ref.getServerGuid());

         FolderInventoryData folderData = new FolderInventoryData();
         folderData.setMoRef(new MoRefData(uiRootFolderRef));
         folderData.setName(GroupL10N.localize("groups.root.folder.name"));
         folderData.setExpandable(false);
         result.add(folderData);

         return result;
      });
   }

   private PropertyCollector.ObjectSpec[] getObjectSpec(ServiceInstanceContent srmContent,
         ManagedObjectReference siteMoref) {
      // Starts at the replication manager and traverses protectionGroupFolder. The site name spec
      // is added as a second object spec in the same filter.
      ObjectSpecBuilder builder = new ObjectSpecBuilder(srmContent.getReplicationManager(), true);
      builder.traverseTo("protectionGroupFolder");
      return new PropertyCollector.ObjectSpec[] { builder.build(), SitesNameProvider.getObjectSpecs(siteMoref) };
   }

   /**
    * Holds the site name property specs plus the DrFolder name. The name is fetched even though
    * the item is labelled with the localized text instead.
    */
   private PropertyCollector.PropertySpec[] getPropertySpecs() {
      List<PropertyCollector.PropertySpec> propertySpecs = new ArrayList<>();
      propertySpecs.addAll(SitesNameProvider.getPropertySpecs());
      propertySpecs.add(PCUtil.createPropertySpec("DrFolder", new String[] { "name" }));
      return propertySpecs.toArray(new PropertyCollector.PropertySpec[propertySpecs.size()]);
   }
}
