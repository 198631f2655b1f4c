/*
 * Maps a DeviceBackingLocator onto the matching network export bean by testing its runtime type. A
 * Vxw locator keeps its logical switch id, name and network; an Ex locator keeps its name and
 * network; a plain network locator keeps only the network. Each network reference is turned into
 * an id by the builder read from ImpexExportSrmContext on every call. Any other locator type
 * yields null.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.vim.binding.dr.vimext.DeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.ExNetworkDeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.NetworkDeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.VxwNetworkDeviceBackingLocator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * This is class, which convert VMODL object {DeviceBackingLocator} to {IeDeviceBackingLocator}.
 */
public class NetworkDeviceBackingLocatorConverter implements ConfigurableConverter {

   public static IeNetworkDeviceBackingLocator fromVmodl(DeviceBackingLocator locator) {
      // The tests run in this order, so an object that passes more than one is mapped by the first
      // branch it matches.
      if (locator instanceof VxwNetworkDeviceBackingLocator) {
         IeVxwNetworkDeviceBackingLocator val = new IeVxwNetworkDeviceBackingLocator();

         VxwNetworkDeviceBackingLocator backingLocator = (VxwNetworkDeviceBackingLocator) locator;
         val.setLogicalSwitchId(backingLocator.logicalSwitchId);
         val.setName(backingLocator.name);
         val.setNetwork(ImpexExportSrmContext.getIdBuilder().buildId(backingLocator.network));

         return val;
      }

      if (locator instanceof ExNetworkDeviceBackingLocator) {
         ExNetworkDeviceBackingLocator backingLocator = (ExNetworkDeviceBackingLocator) locator;

         IeExNetworkDeviceBackingLocator val = new IeExNetworkDeviceBackingLocator();
         val.setName(backingLocator.name);
         val.setNetwork(ImpexExportSrmContext.getIdBuilder().buildId(backingLocator.network));

         return val;
      }

      if (locator instanceof NetworkDeviceBackingLocator) {
         IeNetworkDeviceBackingLocator val = new IeNetworkDeviceBackingLocator();

         ManagedObjectReference netwMoRef = ((NetworkDeviceBackingLocator) locator).network;
         val.setNetwork(ImpexExportSrmContext.getIdBuilder().buildId(netwMoRef));

         return val;
      }
      // Reached for null, since instanceof is false for null, and for locator types outside these
      // three.
      return null;
   }
}
