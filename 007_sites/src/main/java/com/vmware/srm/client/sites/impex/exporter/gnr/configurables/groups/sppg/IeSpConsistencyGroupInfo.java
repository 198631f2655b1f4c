/*
 * Describes one consistency group for XML export: a required name, an optional array pair key and
 * an optional list of recovery datastores, such as those that RecoveryDatastoreConverter builds.
 * Unlike the other export beans here it does not extend Configurable. The one-argument constructor
 * fills only the name.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg;

import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryDatastore;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"name", "arrayPairKey", "recoveryDatastores"})
@XmlRootElement(name = "IeSpConsistencyGroupInfo")
public class IeSpConsistencyGroupInfo {

   private static final long serialVersionUID = 1L;

   private String name;
   private String arrayPairKey;
   private List<IeRecoveryDatastore> recoveryDatastores;

   public IeSpConsistencyGroupInfo() {
   }

   public IeSpConsistencyGroupInfo(String name) {
      this.name = name;
   }

   public static long getSerialVersionUID() {
      return serialVersionUID;
   }

   @XmlElement(required = true, nillable = false)
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @XmlElement(required = false, nillable = true)
   public String getArrayPairKey() {
      return arrayPairKey;
   }

   public void setArrayPairKey(String arrayPairKey) {
      this.arrayPairKey = arrayPairKey;
   }

   // With @XmlElementRef, JAXB names each list entry after the root element of its runtime class
   // rather than after this property, so differently typed datastores can share one list.
   @XmlElementRef(required = false)
   public List<IeRecoveryDatastore> getRecoveryDatastores() {
      return recoveryDatastores;
   }

   public void setRecoveryDatastores(
         List<IeRecoveryDatastore> recoveryDatastores) {
      this.recoveryDatastores = recoveryDatastores;
   }
}
