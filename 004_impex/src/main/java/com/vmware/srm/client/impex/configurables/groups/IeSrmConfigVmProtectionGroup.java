/*
 * Concrete VM protection group written as a VmProtectionGroup element; JAXB writes the inherited
 * properties first, then datastores and protectionProperties.
 */
package com.vmware.srm.client.impex.configurables.groups;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"datastores", "protectionProperties"})
@XmlRootElement(name = "VmProtectionGroup")
public class IeSrmConfigVmProtectionGroup extends IeVmProtectionGroup {

   private List<String> datastores;

   // Filled by SrmConfigPgPropertiesConverter.setFromVmodl with one entry per protected VM,
   // followed by the unprotected VMs found in the provider details.
   private List<IeVmProtectionGroupProperties> protectionProperties;

   @XmlElementRef(required = false)
   public List<IeVmProtectionGroupProperties> getProtectionProperties() {
      return protectionProperties;
   }

   public void setProtectionProperties(final List<IeVmProtectionGroupProperties> protectionProperties) {
      this.protectionProperties = protectionProperties;
   }

   @XmlElement(required = false, nillable = true)
   public List<String> getDatastores() {
      return datastores;
   }

   public void setDatastores(final List<String> datastores) {
      this.datastores = datastores;
   }
}
