/*
 * Flattens a GnrConfigurablesWrapper into lookup tables of VMs, compute resources, resource pools,
 * datastores, protection groups, array pairs and a list of recovery plans, all filled during
 * construction. The constructor reads both site names from the summary. It then walks the two
 * inventory trees, the protection-group and recovery-plan folder trees, and the array managers.
 * Map keys are object ids, or keys for array pairs, so an id seen twice keeps the last object
 * stored. The summary, both inventories and their roots, and both folders must be non-null, or
 * construction throws NullPointerException.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayManager;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayPair;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.groups.IeProtectionGroup;
import com.vmware.srm.client.impex.configurables.inventory.IeInventory;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryFolder;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDatacenter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDatastore;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrComputeResource;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrResourcePool;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrVirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GnrInventory {
private static final Logger LOGGER = LoggerFactory.getLogger(GnrInventory.class);

   public final String localSiteName;
   public final String remoteSiteName;
   public final Map<String,String> hbrs = new HashMap<>();
   public final Map<String,IeGnrVirtualMachine> vms = new HashMap<>();
   public final Map<String,IeProtectionGroup> protectionGroups = new HashMap<>();
   public final List<IeRecoveryPlan> recoveryPlans = new ArrayList<>();
   public final Map<String,IeGnrResourcePool> resourcePools = new HashMap<>();
   public final Map<String,IeGnrComputeResource> computeResources = new HashMap<>();
   public final Map<String,IeArrayPair> arrayPairs = new HashMap<>();
   public final Map<String,IeDatastore> datastores = new HashMap<>();

   public GnrInventory(GnrConfigurablesWrapper configurablesWrapper) {
      this.localSiteName = configurablesWrapper.getSummary().getLocalSiteName();
      this.remoteSiteName = configurablesWrapper.getSummary().getRemoteSiteName();
      extractGnrObjects(configurablesWrapper);
   }

   /**
    * The order only matters for duplicate ids. The remote inventory is walked after the local one,
    * so a remote object with the same id replaces the local entry.
    */
   private void extractGnrObjects(GnrConfigurablesWrapper configurablesWrapper) {
      traverseInventoryChildren(configurablesWrapper.getLocalInventory().getRoot().getChildren());
      traverseInventoryChildren(configurablesWrapper.getRemoteInventory().getRoot().getChildren());
      traverseProtectionGroups(configurablesWrapper.getProtectionGroups().getChildren());
      traverseRecoveryPlans(configurablesWrapper.getRecoveryPlans().getChildren());
      traverseArrayManagers(configurablesWrapper.getArrayManagers());
   }

   /**
    * Dispatches recursively on each node's runtime type, testing branches in order, so a node is
    * handled by the first type it matches. A null or empty list returns at once, and nodes of any
    * other type are skipped without logging.
    */
   private void traverseInventoryChildren(List<? extends IeInventory> children) {
      if (CollectionUtils.isEmpty(children)) return;
      children.forEach(child -> {
         if (child instanceof IeGnrVirtualMachine) {
            this.vms.put(child.getId(), (IeGnrVirtualMachine)child);

         } else if (child instanceof IeGnrResourcePool) {
            IeGnrResourcePool resPool = (IeGnrResourcePool)child;
            traverseInventoryChildren(resPool.getVirtualMachines());
            traverseInventoryChildren(resPool.getChildren());

         } else if (child instanceof IeGnrComputeResource) {
            IeGnrComputeResource computeResource = (IeGnrComputeResource)child;
            this.computeResources.put(computeResource.getId(), computeResource);
            // The cast requires the pool to be an IeGnrResourcePool, otherwise ClassCastException
            // is thrown. A null pool is accepted and ignored by traverseResourcePool.
            traverseResourcePool((IeGnrResourcePool)computeResource.getResourcePool());

         } else if (child instanceof IeInventoryFolder) {
            traverseInventoryChildren(((IeInventoryFolder)child).getChildren());

         } else if (child instanceof IeDatacenter) {
            IeDatacenter datacenter = (IeDatacenter)child;
            // Datastores from both sites share one map keyed by id. Unlike the guarded child
            // lists, a null datastore list here would throw NullPointerException.
            datacenter.getDatastores().forEach(datastore ->
               this.datastores.put(datastore.getId(), datastore));

            traverseInventoryChildren(datacenter.getHostFolder().getChildren());
            traverseInventoryChildren(datacenter.getVmFolder().getChildren());
         }
      });

   }

   /**
    * There is no empty check here, so a null child list throws NullPointerException. Groups are
    * keyed by id, folders recurse, and anything else is only logged at debug level.
    */
   private void traverseProtectionGroups(List<? extends Configurable> children) {
      children.forEach(child -> {
         if (child instanceof IeProtectionGroup) {
            this.protectionGroups.put(((IeProtectionGroup)child).getId(), (IeProtectionGroup)child);
         } else if (child instanceof IeFolder) {
            traverseProtectionGroups(((IeFolder)child).getChildren());
         } else {
            LOGGER.debug("Unknown configurable type found during protection groups traversal: " + child.getClass());
         }
      });
   }

   /**
    * Plans are appended in depth-first folder order and are never de-duplicated. A null child list
    * throws, as in the protection-group walk.
    */
   private void traverseRecoveryPlans(List<? extends Configurable> children) {
      children.forEach(child -> {
         if (child instanceof IeRecoveryPlan) {
            this.recoveryPlans.add((IeRecoveryPlan)child);
         } else if (child instanceof IeFolder) {
            traverseRecoveryPlans(((IeFolder)child).getChildren());
         } else {
            LOGGER.debug("Unknown configurable type found during recovery plans traversal: " + child.getClass());
         }
      });
   }

   /**
    * A pair reported by two managers keeps the one from the later manager. A manager whose pair
    * list is null would throw NullPointerException.
    */
   private void traverseArrayManagers(List<IeArrayManager> arrayManagers) {
      if (CollectionUtils.isEmpty(arrayManagers)) return;
      arrayManagers.forEach(am -> {
         am.getArrayPairs().forEach(ap -> this.arrayPairs.put(ap.getKey(), ap));
      });
   }

   /**
    * Records the pool by id, then each child pool depth-first. VMs under these pools are not
    * collected here.
    */
   private void traverseResourcePool(IeGnrResourcePool resourcePool) {
      if (resourcePool == null) return;
      this.resourcePools.put(resourcePool.getId(), resourcePool);
      if (CollectionUtils.isNotEmpty(resourcePool.getChildren())) {
         resourcePool.getChildren().forEach(this::traverseResourcePool);
      }
   }
}
