/*
 * Supplies Location consumers that fill in location data later. getTargetRootConsumer chains three
 * asynchronous steps: find the vCenter server for the given SRM guid, read its service content,
 * and take the root folder. The resulting consumer writes that root as the target root when the
 * location is editable, or null otherwise. EMPTY_CONSUMER is the shared no-op used when there is
 * nothing to fill.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.vms.actions.data.Location;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.function.Consumer;

class BaseLocationConsumerProvider {

   /**
    * Shared stateless no-op, so callers can return a consumer rather than null when there is
    * nothing to set.
    */
   static final Consumer<Location> EMPTY_CONSUMER = (locationSpecData) -> {};

   static Promise<Consumer<Location>> getTargetRootConsumer(SrmServersView view,
                                                            boolean isEditable,
                                                            String srmGuid) {
      // The root folder is fetched even when isEditable is false; the flag only decides what the
      // consumer writes into the location.
      return  getTargetRoot(view, srmGuid)
          .thenApply(targetRoot -> (folderSpecData) -> {
             // If this folder is editable, find
             // the corresponding target folder.
             // Otherwise, not needed
             folderSpecData.setTargetRoot(isEditable ? new MoRefData(targetRoot) : null);
          });
   }

   private static Promise<ManagedObjectReference> getTargetRoot(SrmServersView view, String srmGuid) {
      // The server lookup resolves first and the content request is composed on it, so the content
      // call waits for the server.
      return TopologyUtil.getVc(view, srmGuid, true)
                         .thenCompose(vcServer -> vcServer.<VcService>service().getContent())
                         .thenApply(content -> content.rootFolder);
   }
}
