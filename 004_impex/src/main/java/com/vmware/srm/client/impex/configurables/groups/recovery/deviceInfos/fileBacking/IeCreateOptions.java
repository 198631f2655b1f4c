/*
 * JAXB bean holding the exported create options as the CreateOptions element, with capacity as its
 * single child element.
 */
package com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "CreateOptions")
@XmlType(propOrder = { "capacity" })
public class IeCreateOptions extends Configurable {

   private static final long serialVersionUID = 1L;

   // This is a primitive, so it reads 0 until it is set.
   private long capacity;

   public long getCapacity() {
      return capacity;
   }

   public void setCapacity(long capacity) {
      this.capacity = capacity;
   }
}
