/*
 * Looks up the VM folder of each datacenter with one property collector query that reads the
 * vmFolder property of all given datacenters at once. The result map is filled after the query
 * completes, by walking the input set rather than the query result.
 */
package com.vmware.dr.client.shared.inventory.util;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads vCenter inventory relations.
 */
public final class VcInventoryUtil {
   private static final String VM_FOLDER = "vmFolder";

   private VcInventoryUtil() {
   }

   /**
    * Maps each datacenter to its VM folder; the keys are the given references. A datacenter whose
    * folder cannot be read is left out.
    */
   public static Promise<Map<ManagedObjectReference, ManagedObjectReference>> retrieveDatacenterVmFolder(
         SrmServersView view, Set<ManagedObjectReference> datacenters) {
      Map<ManagedObjectReference, ManagedObjectReference> result = new HashMap<>();
      // An empty set skips the server call and resolves at once with an empty map.
      if (datacenters.isEmpty()) {
         return Promises.resolve(result);
      }
      return PCUtil.retrieveProperties(view, datacenters, VM_FOLDER).thenApply(pcResult -> {
         for (ManagedObjectReference datacenter : datacenters) {
            ManagedObjectReference folder = pcResult.tryGetProperty(datacenter, VM_FOLDER);
            // A null folder, including a datacenter missing from the result, leaves that
            // datacenter out instead of mapping it to null.
            if (folder != null) {
               result.put(datacenter, folder);
            }
         }
         return result;
      });
   }
}
