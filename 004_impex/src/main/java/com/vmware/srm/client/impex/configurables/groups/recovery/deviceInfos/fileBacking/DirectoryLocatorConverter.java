/*
 * Converts a DirectoryLocator into an IeDirectoryLocator. It copies the path and hands the
 * datastore to DatastoreLocatorConverter, so the exported tree nests the datastore locator under
 * the directory. A null locator returns null before any nested conversion runs.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator.DatastoreLocatorConverter;
import com.vmware.vim.binding.dr.vimext.DirectoryLocator;

/**
 * This is class, which convert VMODL object
 * DirectoryLocator -> IeDirectoryLocator
 */
public class DirectoryLocatorConverter implements ConfigurableConverter {

   public static IeDirectoryLocator fromVmodl(DirectoryLocator directoryLocator) {
      if (directoryLocator == null) {
         return null;
      }

      IeDirectoryLocator directoryLocatorIe = new IeDirectoryLocator();
      directoryLocatorIe.setPath(directoryLocator.path);
      directoryLocatorIe.setDatastoreLocator(DatastoreLocatorConverter.fromVmodl(directoryLocator.datastore));

      return directoryLocatorIe;
   }
}
