/*
 * Builds the InventoryNames lookup used during import by walking the imported inventory trees and
 * the protection group folder tree, recording the id and name of each virtual machine, network,
 * datastore and protection group it reaches. parseInventory recurses by object kind and
 * parseGroups recurses through folders; anything of another kind is skipped.
 */
package com.vmware.srm.client.impex.tool;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.InventoryNames;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.groups.IeProtectionGroup;
import com.vmware.srm.client.impex.configurables.inventory.IeInventory;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryFolder;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryTree;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDatacenter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDatastore;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeNetwork;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeSrmConfigResourcePool;

import java.util.List;

/**
 * Utility class collecting the names of imported inventory objects and protection groups into
 * {@code InventoryNames}.
 *
 */
public class InventoryUtil {
   /**
    * Collects the names of inventory objects and protection groups, keyed by the identifiers used
    * in the JSON file
    *
    * @param configurablesWrapper Data about inventory objects
    * @return Information about inventory objects
    */
   public static InventoryNames getInventoryNames(final ConfigurablesWrapper configurablesWrapper) {
      final InventoryNames items = new InventoryNames();

      configurablesWrapper.getInventory()
            .forEach(inventory -> parseInventory(inventory.getRoot(), items));

      // Requires the ProtectionGroups section: if it is missing, getProtectionGroupRootFolder
      // returns null and this line throws NullPointerException, and an empty list makes get(0)
      // throw.
      parseGroups(configurablesWrapper.getProtectionGroupRootFolder().getChildren(), items);

      return items;
   }

   private static void parseInventory(final IeInventory item, final InventoryNames items) {
      // The first matching instanceof check decides how an item is treated, and a null item
      // matches no branch, so absent folders or children are simply skipped.
      if (item instanceof IeInventoryFolder) {
         final List<? extends IeInventory> children = ((IeInventoryFolder) item).getChildren();
         if (children != null) {
            children.forEach(child -> parseInventory(child, items));
         }
      } else if (item instanceof IeSrmConfigResourcePool) {
         final IeSrmConfigResourcePool resourcePool = (IeSrmConfigResourcePool) item;
         final List<IeVirtualMachine> vms = resourcePool.getVirtualMachines();
         if (vms != null) {
            vms.forEach(vm -> parseInventory(vm, items));
         }

         final List<IeSrmConfigResourcePool> children = resourcePool.getChildren();
         if (children != null) {
            children.forEach(child -> parseInventory(child, items));
         }
      } else if (item instanceof IeVirtualMachine) {
         items.putVm(item.getId(), item.getName());
      } else if (item instanceof IeNetwork) {
         items.putNetwork(item.getId(), item.getName());
      }else if (item instanceof IeDatacenter) {
         final IeDatacenter datacenter = (IeDatacenter) item;
         final List<IeDatastore> datastores = datacenter.getDatastores();
         if (datastores != null) {
            // Datastores are recorded straight from the datacenter's list rather than through the
            // recursion.
            datastores.forEach(datastore -> items.putDatastore(datastore.getId(), datastore.getName()));
         }

         // Only the network and VM folders are walked; VMs inside resource pools are reached
         // through the IeSrmConfigResourcePool branch, and no other part of the datacenter is
         // visited.
         parseInventory(datacenter.getNetworkFolder(), items);
         parseInventory(datacenter.getVmFolder(), items);
      }
   }

   private static void parseGroups(
         final List<? extends Configurable> children,
         final InventoryNames items) {
      if (children == null) {
         return;
      }

      // Folders only contribute their children; protection groups are recorded, and any other
      // configurable in the tree is ignored.
      for (final Configurable child : children) {
         if (child instanceof IeFolder) {
            parseGroups(((IeFolder) child).getChildren(), items);
         } else if (child instanceof IeProtectionGroup) {
            final IeProtectionGroup pg = (IeProtectionGroup) child;
            items.putPg(pg.getId(), pg.getName());
         }
      }
   }
}
