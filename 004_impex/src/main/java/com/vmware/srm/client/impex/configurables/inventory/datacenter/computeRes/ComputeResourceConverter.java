/*
 * Builds the export object for one compute resource from a PcResult and its managed object
 * reference. fromVmodl creates the concrete result through the subclass's create hook and sets its
 * name and id. It then attaches the host list returned by HostConverter and converts the root
 * resource pool through the injected pool converter. That pool converter in turn uses the injected
 * virtual machine converter for the VMs inside each pool, so both converters are shared by every
 * conversion this instance does.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.HostConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeHost;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.VirtualMachineConverterBase;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeResourcePool;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.ResourcePoolConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

/**
 * Class for conversion of compute resources from a VCENTER to a {@link IeComputeResource} object.
 */
public abstract class ComputeResourceConverter
       <V extends IeVirtualMachine,
        C extends VirtualMachineConverterBase<V>,
        P extends IeResourcePool<V, P>,
        R extends IeComputeResource<V, P>>
        implements ConfigurableConverter {

   /**
    * Not used here directly; it is handed to the pool converter on each call so that the VMs in
    * every nested pool go through the same converter.
    */
   private final C virtualMachineConverter;
   private final ResourcePoolConverter<V, C, P> resPoolConverter;

   /**
    * Factory hook for the concrete result type; fromVmodl calls it once at its start, so each
    * conversion fills a new object.
    */
   protected abstract R create();

   /**
    * Both converters are stored as given and reused across all fromVmodl calls; the generics force
    * them to agree on the V, C and P types.
    */
   public ComputeResourceConverter(C virtualMachineConverter, ResourcePoolConverter<V, C, P> resPoolConverter) {
      this.virtualMachineConverter = virtualMachineConverter;
      this.resPoolConverter = resPoolConverter;
   }

   /**
    * Converts a compute resource data from a VCENTER to an {@link IeComputeResource} object.
    * @param vmodl the managed object reference of the compute resource.
    * @return the created {@link IeComputeResource}.
    */
   public R fromVmodl(final IdBuilder idBuilder, final PcResult pcResult, final ManagedObjectReference vmodl) {
      final R ieComputeResource = create();
      /* name */
      final String name = (String) pcResult.getProperty(vmodl, "name");
      ieComputeResource.setName(name);
      /* id */
      ieComputeResource.setId(idBuilder.buildId(vmodl));

      /* hosts */
      final List<IeHost> hosts = HostConverter.fromVmodl(idBuilder, pcResult, vmodl);
      // HostConverter is given the compute resource reference itself, not a host reference, and
      // the list it returns is stored unchanged.
      ieComputeResource.setHosts(hosts);

      // The resourcePool property is a single reference to the root pool. It must be non-null,
      // because the pool converter reads its type at once. It must also be of type ResourcePool or
      // VirtualApp, or that converter throws IllegalStateException.
      final ManagedObjectReference resourcePool = (ManagedObjectReference) pcResult.getProperty(vmodl, "resourcePool");
      // This call recurses through the whole pool tree, so the stored object carries every nested
      // pool and the virtual machines of each.
      final P ieResourcePool = resPoolConverter.fromVmodl(idBuilder, pcResult, resourcePool, virtualMachineConverter);
      ieComputeResource.setResourcePool(ieResourcePool);

      return ieComputeResource;
   }
}
