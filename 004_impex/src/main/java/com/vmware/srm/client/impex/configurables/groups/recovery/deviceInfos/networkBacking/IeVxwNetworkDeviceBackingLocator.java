/*
 * JAXB bean that extends IeExNetworkDeviceBackingLocator with a logical switch id and is exported
 * as the VxwNetworkDeviceBackingLocator element. Its name and network are inherited.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "VxwNetworkDeviceBackingLocator")
@XmlType(propOrder = { "logicalSwitchId" })
public class IeVxwNetworkDeviceBackingLocator extends IeExNetworkDeviceBackingLocator {

   private static final long serialVersionUID = 1L;

   private String logicalSwitchId;

   // Optional in the schema; a null id is left out.
   @XmlElement(required = false)
   public String getLogicalSwitchId() {
      return this.logicalSwitchId;
   }

   public void setLogicalSwitchId(String logicalSwitchId) {
      this.logicalSwitchId = logicalSwitchId;
   }
}
