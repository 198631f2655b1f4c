package com.vmware.srm.client.impex.importers.folders.groups;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.Lookup;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class GroupImporter {
   /**
    * The stub comes from the local site's service, so folderMoRef must be local. The promise
    * resolves to the peer folder on the other site.
    */
   protected Promise<ManagedObjectReference> getPeerFolderPromise(ManagedObjectReference folderMoRef) {
      final Folder folder = (Folder) IContextUtil.getSrmService(true).createStub(folderMoRef);
      final FuturePromise<Folder.Peer> peerPromise = new FuturePromise<>();
      folder.getPeer(peerPromise);
      return peerPromise.thenApply(Folder.Peer::getFolder);
   }

   /**
    * Corresponds protection group id from import to local moref of protection group (if the
    * pg is on remote it should be mapped onto peer of that pg).
    */
   public static class GroupsLookup extends Lookup<String, ManagedObjectReference> {
      public GroupsLookup(Map<String, ManagedObjectReference> pgIdToMoRef) {
         super(pgIdToMoRef);
      }

      @Override
      public Set<String> keySet() {
         return super.keySet();
      }

      @Override
      public Collection<ManagedObjectReference> values() {
         return super.values();
      }
   }
}
