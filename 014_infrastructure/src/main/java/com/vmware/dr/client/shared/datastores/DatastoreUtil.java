package com.vmware.dr.client.shared.datastores;

import com.vmware.dr.client.shared.datastores.data.VmStorageData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.topology.client.view.vc.VcServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Datastore paths and VM storage.
 */
public final class DatastoreUtil {
   private static final String VM_PATH = "summary.config.vmPathName";
   private static final String DATASTORE = "datastore";

   private DatastoreUtil() {
   }

   /**
    * Shows a datastore path ("[name] dir/file") with the current name of its datastore. A path
    * without a datastore part, or without a datastore reference, is returned unchanged.
    */
   public static Promise<String> getFolderFriendlyNameByPath(DatastoreCache cache,
         ManagedObjectReference datastore, String dsPath) {
      String name = datastoreName(dsPath);
      if (datastore == null || name == null) {
         return Promises.resolve(dsPath);
      }
      String rest = dsPath.substring(name.length() + 2).trim();
      return cache.getName(datastore).thenApply(current ->
            "[" + (current == null ? name : current) + "] " + rest);
   }

   /**
    * For each VM, the datastore that holds its configuration file: the datastore of the VM whose
    * name is the one in the VM's path. The result has one entry per VM, in the given order.
    */
   public static Promise<VmStorageData[]> getVmsStorageData(ManagedObjectReference[] vms,
         VcServersView view) {
      if (ArrayUtils.isEmpty(vms)) {
         return Promises.resolve(new VmStorageData[0]);
      }
      List<PropertyCollector.ObjectSpec> specs = Arrays.stream(vms).map(vm -> {
         ObjectSpecBuilder builder = new ObjectSpecBuilder(vm);
         builder.traverseTo(DATASTORE);
         return builder.build();
      }).collect(Collectors.toList());
      PropertyCollector.FilterSpec filter = PCUtil.createFilterSpec(specs,
            PCUtil.createPropertySpec("VirtualMachine", VM_PATH, DATASTORE),
            PCUtil.createPropertySpec("Datastore", "name"));
      return PCUtil.retrieveProperties(view, filter).thenApply(pcResult ->
            Arrays.stream(vms).map(vm -> {
               String dsName = datastoreName(pcResult.tryGetProperty(vm, VM_PATH));
               ManagedObjectReference[] datastores = pcResult.tryGetProperty(vm, DATASTORE);
               ManagedObjectReference configDatastore = datastores == null ? null
                     : Arrays.stream(datastores)
                           .filter(ds -> dsName != null && dsName.equals(pcResult.tryGetProperty(ds, "name")))
                           .findFirst().orElse(null);
               return new VmStorageData(vm, configDatastore);
            }).toArray(VmStorageData[]::new));
   }

   /** The datastore name of a path "[name] dir/file", or null. */
   private static String datastoreName(String dsPath) {
      int end = dsPath == null ? -1 : dsPath.indexOf(']');
      return end > 0 && dsPath.startsWith("[") ? dsPath.substring(1, end) : null;
   }
}
