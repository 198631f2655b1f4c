/*
 * XML model "VirtualMachineDeviceInfo" pairing a required integer device key with an optional
 * label.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "VirtualMachineDeviceInfo")
public class IeVirtualMachineDeviceInfo extends Configurable {

   private static final long serialVersionUID = 1L;
   private int key;
   private String infoLabel;

   /**
    * JAXB needs a no-argument constructor to instantiate on unmarshal. Here key stays 0 until it
    * is set.
    */
   public IeVirtualMachineDeviceInfo() {
   }

   public IeVirtualMachineDeviceInfo(int key) {
      this.key = key;
   }

   /**
    * required = true marks key as mandatory in the schema. Being a primitive int, it is always
    * written, even when 0.
    */
   @XmlElement(required = true)
   public int getKey() {
      return key;
   }

   public void setKey(int key) {
      this.key = key;
   }

   @XmlElement(required = false)
   public String getInfoLabel() {
      return infoLabel;
   }

   public void setInfoLabel(String infoLabel) {
      this.infoLabel = infoLabel;
   }
}
