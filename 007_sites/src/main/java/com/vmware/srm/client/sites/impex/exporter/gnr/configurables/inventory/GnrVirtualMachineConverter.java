/*
 * Fills an IeGnrVirtualMachine from property collector data for one VM: its guest identity, its
 * virtual disk labels and its parent resource pool id. Each property is read with tryGetProperty,
 * and its block is skipped when the value is null. A VM without guest info or hardware therefore
 * still exports with its other fields. The properties read are the ones GnrInventoryPropsProvider
 * adds to the VM query.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachineDeviceInfo;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.VirtualMachineConverterBase;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrVirtualMachine;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class GnrVirtualMachineConverter extends VirtualMachineConverterBase<IeGnrVirtualMachine> {

   @Override
   protected IeGnrVirtualMachine create() {
      return new IeGnrVirtualMachine();
   }

   @Override
   protected void fromVmodl(final IdBuilder idBuilder,
                            final PcResult pcResult,
                            final ManagedObjectReference vmMoRef,
                            final IeGnrVirtualMachine vm) {

      final GuestInfo guestInfo = (GuestInfo) pcResult.tryGetProperty(vmMoRef,
               "guest");
      // Without guest info, the host name, guest full name and IP address all stay null.
      if (guestInfo != null) {
         vm.setHostName(guestInfo.getHostName());
         vm.setGuestFullName(guestInfo.getGuestFullName());
         vm.setIpAddress(guestInfo.getIpAddress());
      }
      final VirtualHardware hardware = (VirtualHardware) pcResult.tryGetProperty(vmMoRef,
               VIRTUAL_MACHINE.CONFIG_.HARDWARE);
      if (hardware != null) {
         final VirtualDevice[] device = hardware.getDevice();
         // An absent or empty device array leaves deviceInfos null rather than an empty list.
         if (ArrayUtils.isNotEmpty(device)) {
            // Keeps only VirtualDisk devices, in device order. For example, a VM with a
            // controller, a NIC and two disks yields two entries, each keyed by its disk's device
            // key.
            final List<IeVirtualMachineDeviceInfo> deviceInfos = Arrays.stream(device)
                     .filter(VirtualDisk.class::isInstance)
                     .map(dev -> {
                        final IeVirtualMachineDeviceInfo deviceInfo = new IeVirtualMachineDeviceInfo(
                                 dev.getKey());
                        final Description description = dev.getDeviceInfo();
                        // A disk with no Description still gets an entry, holding only its key and
                        // no label.
                        if (description != null) {
                           deviceInfo.setInfoLabel(description.getLabel());
                        }
                        return deviceInfo;
                     })
                     .collect(Collectors.toList());
            vm.setDeviceInfos(deviceInfos);
         }
      }

      final ManagedObjectReference vmResPool = (ManagedObjectReference) pcResult.tryGetProperty(vmMoRef,
                                                                                                "resourcePool");
      // The pool reference becomes an id through the same IdBuilder call that GnrResPoolConverter
      // uses for owners.
      if (vmResPool != null) {
         vm.setResourcePool(idBuilder.buildId(vmResPool));
      }
   }

}
