/*
 * Converts a VmFileLocator into an IeVmFileLocator. It copies the file name and passes the
 * directory to DirectoryLocatorConverter, so the result nests a directory locator and a datastore
 * locator. A null input returns null.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.vimext.VmFileLocator;

/**
 * This is class, which convert VMODL object
 * VmFileLocator -> IeVmFileLocator
 */
public class VmFileLocatorConverter implements ConfigurableConverter {

   public static IeVmFileLocator fromVmodl(VmFileLocator fileLocator) {
      if (fileLocator == null) {
         return null;
      }

      IeVmFileLocator fileLocatorIe = new IeVmFileLocator();
      fileLocatorIe.setFileName(fileLocator.fileName);
      fileLocatorIe.setDirectoryLocator(DirectoryLocatorConverter.fromVmodl(fileLocator.directory));

      return fileLocatorIe;
   }
}
