/*
 * JAXB bean for a file-backed device locator, written as the FileDeviceBackingLocator element
 * under IeDeviceBackingLocator. It holds create options and a VM file locator, in that order.
 * FileDeviceBackingConverter fills it.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking;

import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.IeDeviceBackingLocator;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "FileDeviceBackingLocator")
@XmlSeeAlso({ IeCreateOptions.class, IeVmFileLocator.class })
@XmlType(propOrder = { "createOptions", "fileLocator" })
public class IeFileDeviceBackingLocator extends IeDeviceBackingLocator {

   private static final long serialVersionUID = 1L;

   private IeCreateOptions createOptions;

   private IeVmFileLocator fileLocator;

   // Both properties use element references, so the child elements take the names CreateOptions
   // and VmFileLocator from the root elements of the nested classes.
   @XmlElementRef
   public IeCreateOptions getCreateOptions() {
      return this.createOptions;
   }

   public void setCreateOptions(IeCreateOptions createOptions) {
      this.createOptions = createOptions;
   }

   @XmlElementRef
   public IeVmFileLocator getFileLocator() {
      return this.fileLocator;
   }

   public void setFileLocator(IeVmFileLocator fileLocator) {
      this.fileLocator = fileLocator;
   }
}
