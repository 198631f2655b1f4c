/*
 * JAXB bean for a VM file locator, written as the VmFileLocator element with the file name before
 * the nested DirectoryLocator element. VmFileLocatorConverter fills it, and
 * IeFileDeviceBackingLocator holds it.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "VmFileLocator")
@XmlType(propOrder = { "fileName", "directoryLocator" })
public class IeVmFileLocator extends Configurable {

   private static final long serialVersionUID = 1L;

   private String fileName;

   private IeDirectoryLocator directoryLocator;

   // Optional in the schema; a null name is omitted from the output.
   @XmlElement(required = false)
   public String getFileName() {
      return this.fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   // The child element is named DirectoryLocator, taken from the root element of
   // IeDirectoryLocator.
   @XmlElementRef
   public IeDirectoryLocator getDirectoryLocator() {
      return this.directoryLocator;
   }

   public void setDirectoryLocator(IeDirectoryLocator directoryLocator) {
      this.directoryLocator = directoryLocator;
   }
}
