/*
 * Converts a FileDeviceBackingLocator.CreateOptions into an IeCreateOptions for export. A null
 * input yields null; otherwise only the capacity value is carried over.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.vimext.FileDeviceBackingLocator;

/**
 * This is class, which convert VMODL object
 * CreateOptions -> IeCreateOptions
 */
public class CreateOptionsConverter implements ConfigurableConverter {

   public static IeCreateOptions fromVmodl(FileDeviceBackingLocator.CreateOptions createOptions) {
      if (createOptions == null) {
         return null;
      }

      IeCreateOptions createOptionsIe = new IeCreateOptions();
      // The value is copied without any unit conversion.
      createOptionsIe.setCapacity(createOptions.capacityInKB);

      return createOptionsIe;
   }
}
