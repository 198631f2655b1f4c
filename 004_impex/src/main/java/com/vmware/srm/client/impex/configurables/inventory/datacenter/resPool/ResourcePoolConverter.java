/*
 * Converts a resource pool or virtual app reference into an export object, recursing through its
 * child pools. fromVmodl is final and fixes the order of steps: check the reference type, then
 * create the object through createResourcePool or createVirtualApp, then fill the id, name and
 * children, then the virtual machines via the given converter. Last, it runs the matching
 * convert…Int hook, which does nothing unless a subclass overrides it. Subclasses supply the two
 * factories and may add extra steps.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.VirtualMachineConverterBase;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Class for conversion of resource pools from a VCENTER to a {@link IeResourcePool} object.
 */
public abstract class ResourcePoolConverter
                      <V extends IeVirtualMachine,
                       C extends VirtualMachineConverterBase<V>,
                       P extends IeResourcePool<V, P>>
                      implements ConfigurableConverter {

   /**
    * Converts a resource pool from a VCENTER to an {@link IeResourcePool} object.
    * @param vmodl the managed object reference of the resource pool.
    * @param vmConverter virtual machine converter.
    * @return the created {@link IeResourcePool}.
    */
   public final P fromVmodl(final IdBuilder idBuilder,
                                     final PcResult pcResult,
                                     final ManagedObjectReference vmodl,
                                     final C vmConverter) {
      // Only ResourcePool and VirtualApp references are accepted. Any other type, even one reached
      // as a child, throws IllegalStateException and aborts the whole conversion. A null reference
      // fails here with NullPointerException.
      if (!"ResourcePool".equals(vmodl.getType()) && !"VirtualApp".equals(vmodl.getType())) {
         throw new IllegalStateException("ResourcePool conversion");
      }

      final boolean isVirtualApp = "VirtualApp".equals(vmodl.getType());
      // For type VirtualApp this calls createVirtualApp, so in SrmConfigResPoolConverter the
      // result has isVirtualApp true; for type ResourcePool it is false.
      final P resPool = isVirtualApp ? createVirtualApp() : createResourcePool();
      // Children are converted inside this call, before this pool's own VMs are set, so the tree
      // is built depth first.
      setResourcePoolInfo(idBuilder, pcResult, vmodl, vmConverter, resPool);
      setResourcePoolVms(idBuilder, pcResult, vmodl, vmConverter, resPool);

      // The hook runs last, after id, name, children and VMs are all set, so an override can read
      // them.
      if (isVirtualApp) {
         convertVirtualAppInt(idBuilder, pcResult, vmodl, vmConverter, resPool);
      } else {
         convertResourcePoolInt(idBuilder, pcResult, vmodl, vmConverter, resPool);
      }
      return resPool;
   }

   protected abstract P createResourcePool();

   protected abstract P createVirtualApp();

   /**
    * Empty by default; override it to add data for plain resource pools.
    */
   protected void convertResourcePoolInt(final IdBuilder idBuilder,
                                         final PcResult pcResult,
                                         final ManagedObjectReference vmodl,
                                         C vmConverter,
                                         P resPool) {

   }

   protected void convertVirtualAppInt(final IdBuilder idBuilder,
                                       final PcResult pcResult,
                                       final ManagedObjectReference vmodl,
                                       final C vmConverter,
                                       P virtualApp) {

   }

   /**
    * The id comes from idBuilder and the name from the name property. Here the resourcePool
    * property is an array of child pool references, each converted by a recursive fromVmodl call
    * with the same builder, result and VM converter.
    */
   private void setResourcePoolInfo(final IdBuilder idBuilder,
                                    final PcResult pcResult,
                                    final ManagedObjectReference vmodl,
                                    final C vmConverter,
                                    final P ieResourcePool) {

      /* id */
      ieResourcePool.setId(idBuilder.buildId(vmodl));

      /* name */
      final String name = (String) pcResult.getProperty(vmodl, "name");
      ieResourcePool.setName(name);

      /* child ResourcePool instances */
      final ManagedObjectReference[] children = (ManagedObjectReference[]) pcResult.getProperty(vmodl, "resourcePool");
      // A null or zero-length array gives Collections.emptyList(), which cannot be modified,
      // instead of null; a leaf pool therefore gets an empty immutable children list.
      final List<P> ieChildren = ArrayUtils.isEmpty(children)
         ? Collections.emptyList()
         : Arrays.stream(children)
            .map(child -> fromVmodl(idBuilder, pcResult, child, vmConverter))
            .collect(Collectors.toList());
      ieResourcePool.setChildren(ieChildren);
   }

   private void setResourcePoolVms(final IdBuilder idBuilder,
                                   PcResult pcResult,
                                   ManagedObjectReference vmodl,
                                   C vmConverter,
                                   P resPool) {

      /* virtual machines */
      final ManagedObjectReference[] vms = (ManagedObjectReference[]) pcResult.getProperty(vmodl, "vm");
      // The vm property follows the same rule: null or empty gives an immutable empty list;
      // otherwise there is one converted object per reference, in array order.
      final List<V> ieVms = ArrayUtils.isEmpty(vms) ? Collections.emptyList()
         : Arrays.stream(vms).map(vm -> vmConverter.fromVmodl(idBuilder, pcResult, vm)).collect(Collectors.toList());
      resPool.setVirtualMachines(ieVms);
   }
}
