/*
 * Builds an IeFileDeviceBackingLocator from a FileDeviceBackingLocator by delegating its two
 * parts. Create options go through CreateOptionsConverter, and the location goes through
 * VmFileLocatorConverter, which in turn calls DirectoryLocatorConverter. Each of these converters
 * returns null for a null input, so missing parts stay null in the result.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.vimext.FileDeviceBackingLocator;

/**
 * This is class, which convert VMODL object
 * FileDeviceBackingLocator -> IeFileDeviceBackingLocator
 */
public class FileDeviceBackingConverter implements ConfigurableConverter {

   public static IeFileDeviceBackingLocator fromVmodl(FileDeviceBackingLocator deviceBackingLocator) {
      if (deviceBackingLocator == null) {
         return null;
      }

      IeFileDeviceBackingLocator deviceBackingLocatorIe = new IeFileDeviceBackingLocator();
      deviceBackingLocatorIe.setCreateOptions(CreateOptionsConverter.fromVmodl(deviceBackingLocator.createOptions));
      deviceBackingLocatorIe.setFileLocator(VmFileLocatorConverter.fromVmodl(deviceBackingLocator.location));

      return deviceBackingLocatorIe;
   }
}
