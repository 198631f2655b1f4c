/*
 * Abstract base for VM protection groups that adds the replication provider type, an array pair
 * key and a fault domain. It has no root element, so it reaches XML only through subclasses such
 * as IeSrmConfigVmProtectionGroup.
 */
package com.vmware.srm.client.impex.configurables.groups;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"providerType", "arrayPairKey", "faultDomain"})
public abstract class IeVmProtectionGroup extends IeProtectionGroup {

   private static final long serialVersionUID = 1L;


   private IeProviderType providerType;

   private String arrayPairKey;

   private IeVmProtectionGroupFaultDomain faultDomain;

   // The XML element is named ReplicationProviderType, while propOrder still uses the Java
   // property name providerType.
   @XmlElement(name = "ReplicationProviderType", required = false)
   public IeProviderType getProviderType() {
      return providerType;
   }

   public void setProviderType(final IeProviderType providerType) {
      this.providerType = providerType;
   }

   @XmlElement(required = false, nillable = true)
   public String getArrayPairKey() {
      return arrayPairKey;
   }

   public void setArrayPairKey(final String arrayPairKey) {
      this.arrayPairKey = arrayPairKey;
   }

   @XmlElementRef(required = false)
   public IeVmProtectionGroupFaultDomain getFaultDomain() {
      return faultDomain;
   }

   public void setFaultDomain(final IeVmProtectionGroupFaultDomain faultDomain) {
      this.faultDomain = faultDomain;
   }

   /**
    * Type of the provider.
    */
   public enum IeProviderType {
      /**
       * Constants are written by name, so renaming one changes the XML and stops older files from
       * being read back.
       */
      Hbr,     // vR
      Abr,     // ABR
      Vvol     // Virtual Volumes
   }
}
