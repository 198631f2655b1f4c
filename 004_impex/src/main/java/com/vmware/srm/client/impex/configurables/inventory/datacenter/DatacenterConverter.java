/*
 * Builds an IeDatacenter tree from property-collector results for one datacenter reference. The
 * datacenter's name and id come first, then its datastores via DatastoreConverter, then the
 * network, VM and host folders as IeInventoryFolder objects. Each folder is attached to the
 * datacenter before its children are filled in; setChildren changes the same folder object, so the
 * datacenter sees those children. The three folders' child entities all go through
 * InventoryConverter with the caller's converters, passed on unchanged.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryFolder;
import com.vmware.srm.client.impex.configurables.inventory.InventoryConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.ComputeResourceConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeResourcePool;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.ResourcePoolConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatacenterConverter implements ConfigurableConverter {
   /**
    * The type parameters tie the VM type V, its converter C and the resource pool type P together,
    * so all three converters handed down to InventoryConverter build the same VM and pool types.
    * Every property value is cast to its expected type, so a value of a different runtime type
    * throws ClassCastException.
    */
   public static <V extends IeVirtualMachine, C extends VirtualMachineConverterBase<V>, P extends IeResourcePool<V, P>>
   IeDatacenter fromVmodl(
         IdBuilder idBuilder,
         PcResult pcResult,
         ManagedObjectReference entity,
         C vmConverter,
         ResourcePoolConverter<V, C, P> resPoolConverter,
         ComputeResourceConverter<V, C, P, ?> computeResConverter) {
      IeDatacenter dc = new IeDatacenter();
      dc.setName((String) pcResult.getProperty(entity, "name"));
      dc.setId(idBuilder.buildId(entity));

      // The network folder is a separate reference, so its own name and id are read from pcResult
      // under that reference, not the datacenter's.
      ManagedObjectReference networkFolder = (ManagedObjectReference) pcResult.getProperty(entity, "networkFolder");
      IeInventoryFolder ieNetworkFolder = new IeInventoryFolder();
      ieNetworkFolder.setName((String) pcResult.getProperty(networkFolder, "name"));
      ieNetworkFolder.setId(idBuilder.buildId(networkFolder));
      dc.setNetworkFolder(ieNetworkFolder);

      // DatastoreConverter turns a null or empty array into an empty list, so a datacenter with no
      // datastores still gets a non-null list.
      ManagedObjectReference[] datastores = (ManagedObjectReference[]) pcResult.getProperty(entity, "datastore");
      dc.setDatastores(DatastoreConverter.fromVmodl(idBuilder, pcResult, datastores));

      ManagedObjectReference vmFolder = (ManagedObjectReference) pcResult.getProperty(entity, "vmFolder");
      IeInventoryFolder ieVmFolder = new IeInventoryFolder();
      ieVmFolder.setName((String) pcResult.getProperty(vmFolder, "name"));
      ieVmFolder.setId(idBuilder.buildId(vmFolder));
      dc.setVmFolder(ieVmFolder);

      ManagedObjectReference hostFolder = (ManagedObjectReference) pcResult.getProperty(entity, "hostFolder");
      IeInventoryFolder ieHostFolder = new IeInventoryFolder();
      ieHostFolder.setName((String) pcResult.getProperty(hostFolder, "name"));
      ieHostFolder.setId(idBuilder.buildId(hostFolder));
      dc.setHostFolder(ieHostFolder);

      // Host children are read from the host folder reference, not from the datacenter.
      ManagedObjectReference[] hostChildren = (ManagedObjectReference[]) pcResult.getProperty(hostFolder, "childEntity");
      ieHostFolder.setChildren(InventoryConverter.fromVmodl(
            idBuilder, pcResult, hostChildren, vmConverter, resPoolConverter, computeResConverter));

      ManagedObjectReference[] vmChildren = (ManagedObjectReference[]) pcResult.getProperty(vmFolder, "childEntity");
      ieVmFolder.setChildren(InventoryConverter.fromVmodl(
            idBuilder, pcResult, vmChildren, vmConverter, resPoolConverter, computeResConverter));

      // Network children go through the same inventory converter as the host and VM folders, with
      // the same converters.
      ManagedObjectReference[] networkChildren = (ManagedObjectReference[]) pcResult.getProperty(networkFolder, "childEntity");
      ieNetworkFolder.setChildren(InventoryConverter.fromVmodl(
            idBuilder, pcResult, networkChildren, vmConverter, resPoolConverter, computeResConverter));

      return dc;
   }
}
