/*
 * Pairs a root resource pool identifier with its name, written as RecoveryRootResourcePoolInfo and
 * listed in the rootResourcePoolInfos of IeRecoveryDatastore.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "resourcePool", "name" })
@XmlRootElement(name = "RecoveryRootResourcePoolInfo")
public class IeRecoveryRootResourcePoolInfo extends Configurable {

   private static final long serialVersionUID = 1L;

   private String resourcePool;

   private String name;


   // No-argument constructor for JAXB; the two-argument constructor sets both required fields at
   // once.
   public IeRecoveryRootResourcePoolInfo() {
   }

   public IeRecoveryRootResourcePoolInfo(String resourcePool, String name) {
      this.resourcePool = resourcePool;
      this.name = name;
   }

   // Both elements are required and are written in the order resourcePool, then name.
   @XmlElement(required = true)
   public String getResourcePool() {
      return resourcePool;
   }

   public void setResourcePool(String resourcePool) {
      this.resourcePool = resourcePool;
   }

   @XmlElement(required = true)
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

}
