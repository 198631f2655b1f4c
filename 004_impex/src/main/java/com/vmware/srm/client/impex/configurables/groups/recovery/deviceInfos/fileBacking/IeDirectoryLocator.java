/*
 * JAXB bean for a directory locator, written as the DirectoryLocator element with the path first
 * and the datastore locator second, as propOrder fixes. DirectoryLocatorConverter fills it, and
 * IeVmFileLocator nests it.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator.IeDatastoreLocator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "DirectoryLocator")
@XmlType(propOrder = { "path", "datastoreLocator" })
public class IeDirectoryLocator extends Configurable {

   private static final long serialVersionUID = 1L;

   private String path;

   private IeDatastoreLocator datastoreLocator;

   // Optional in the generated schema; a null path is left out of the XML.
   @XmlElement(required = false)
   public String getPath() {
      return this.path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   // The element name comes from the root element of IeDatastoreLocator, not from this property
   // name.
   @XmlElementRef
   public IeDatastoreLocator getDatastoreLocator() {
      return this.datastoreLocator;
   }

   public void setDatastoreLocator(IeDatastoreLocator datastoreLocator) {
      this.datastoreLocator = datastoreLocator;
   }
}
