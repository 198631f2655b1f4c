/*
 * Stand-in servers: what only the import/export tool calls on a site's SRM (SrmExt's folders are
 * made here too). Folders of protection groups and recovery plans (DrFolder: name, parentEntity,
 * childEntity, peer) are made by createFolder; when the parent folder has a peer on the paired
 * site, the new folder gets one of the same name under it (found or made), and the two are each
 * other's peer.
 */
package standin;

import java.util.Arrays;

import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.fault.DuplicateName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

public final class SrmImpex {

   private static final String FOLDER = "DrFolder";

   private SrmImpex() {
   }

   static void build(Site site) {
      site.addHandler(Folder.class, new Folders());
   }

   /** The sub-folder of the folder with the name, or null. */
   private static ManagedObjectReference child(Store store, ManagedObjectReference folder, String name) {
      ManagedObjectReference[] children = (ManagedObjectReference[]) store.get(folder, "childEntity");
      return children == null ? null : Arrays.stream(children)
            .filter(c -> FOLDER.equals(c.getType()) && name.equals(store.get(c, "name"))).findFirst().orElse(null);
   }

   private static ManagedObjectReference add(Store store, ManagedObjectReference parent, String name) {
      ManagedObjectReference folder = store.create(FOLDER, "folder", parent.getServerGuid(), "name", name,
            "parentEntity", parent, "childEntity", new ManagedObjectReference[0]);
      store.append(parent, "childEntity", folder);
      return folder;
   }

   private static void setPeer(Store store, ManagedObjectReference folder, ManagedObjectReference peerFolder) {
      Folder.Peer peer = new Folder.Peer();
      peer.folder = peerFolder;
      store.set(folder, "peer", peer);
   }

   public static final class Folders {
      public ManagedObjectReference createFolder(Call call, String name) {
         return SrmStorage.task(call, "dr.Folder.createFolder", () -> {
            Store store = call.store();
            if (name == null || name.trim().isEmpty()) {
               throw SrmExt.fault(new InvalidArgument("name"), "A folder name must not be empty.");
            }
            if (child(store, call.self(), name) != null) {
               throw SrmExt.fault(new DuplicateName(), "A folder named '" + name + "' exists.");
            }
            ManagedObjectReference folder = add(store, call.self(), name);
            Folder.Peer parentPeer = (Folder.Peer) store.get(call.self(), "peer");
            Site other = parentPeer == null ? null : SrmStorage.peer(call.site());
            if (other != null) {
               ManagedObjectReference peerParent = other.store().ref(parentPeer.folder);
               ManagedObjectReference peerFolder = child(other.store(), peerParent, name);
               peerFolder = peerFolder != null ? peerFolder : add(other.store(), peerParent, name);
               setPeer(store, folder, peerFolder);
               setPeer(other.store(), peerFolder, folder);
            }
            return folder;
         });
      }
   }
}
