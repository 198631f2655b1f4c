/*
 * JAXB-bound export form of a VM protection group, written as the root element
 * GnrVmProtectionGroup. It carries the member VM list plus optional per-provider detail:
 * array-based replication data, vVol per-VM replication groups and HBR details. The converters
 * fill these fields through the setters, and JAXB reads them through the annotated getters. Any
 * field left null is omitted from the output, except where vms is marked nillable.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups;

import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.IeReplicatedRdm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDatastoreGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.replicatedDatastore.IeReplicatedDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.rdm.IeRecoveryRdm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.hbr.IeHbrDetails;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.vvol.IeVvolVmDetails;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Every name here must match a getter-derived property name. The order written here is the order
 * of the XML elements.
 */
@XmlType(propOrder = { "vms", "datastoreGroups","replicatedDatastores", "replicatedRdms",
         "recoveryDatastores", "recoveryRdms", "vvolVmDetails", "hbrDetails" })
@XmlRootElement(name = "GnrVmProtectionGroup")
public class IeGnrVmProtectionGroup extends IeVmProtectionGroup {

   // Unlike the other lists, vms is a plain element list marked nillable rather than an element
   // reference.
   private List<String> vms;
   private List<IeDatastoreGroup> datastoreGroups;
   private List<IeReplicatedDatastore> replicatedDatastores;
   private List<IeReplicatedRdm> replicatedRdms;
   private List<IeRecoveryDatastore> recoveryDatastores;
   private List<IeRecoveryRdm> recoveryRdms;
   private List<IeVvolVmDetails> vvolVmDetails;
   private IeHbrDetails hbrDetails;

   @XmlElement(nillable = true)
   public List<String> getVms() {
      return vms;
   }

   public void setVms(List<String> vms) {
      this.vms = vms;
   }

   // The element name for each item comes from IeDatastoreGroup's own root element annotation, not
   // from this property.
   @XmlElementRef(required = false)
   public List<IeDatastoreGroup> getDatastoreGroups() {
      return datastoreGroups;
   }

   public void setDatastoreGroups(List<IeDatastoreGroup> datastoreGroups) {
      this.datastoreGroups = datastoreGroups;
   }

   @XmlElementRef(required = false)
   public List<IeReplicatedDatastore> getReplicatedDatastores() {
      return replicatedDatastores;
   }

   public void setReplicatedDatastores(List<IeReplicatedDatastore> replicatedDatastores) {
      this.replicatedDatastores = replicatedDatastores;
   }

   @XmlElementRef(required = false)
   public List<IeReplicatedRdm> getReplicatedRdms() {
      return replicatedRdms;
   }

   public void setReplicatedRdms(List<IeReplicatedRdm> replicatedRdms) {
      this.replicatedRdms = replicatedRdms;
   }

   @XmlElementRef(required = false)
   public List<IeRecoveryDatastore> getRecoveryDatastores() {
      return recoveryDatastores;
   }

   public void setRecoveryDatastores(List<IeRecoveryDatastore> recoveryDatastores) {
      this.recoveryDatastores = recoveryDatastores;
   }

   @XmlElementRef(required = false)
   public List<IeRecoveryRdm> getRecoveryRdms() {
      return recoveryRdms;
   }

   public void setRecoveryRdms(List<IeRecoveryRdm> recoveryRdms) {
      this.recoveryRdms = recoveryRdms;
   }

   @XmlElementRef(required = false)
   public List<IeVvolVmDetails> getVvolVmDetails() {
      return vvolVmDetails;
   }

   // GnrVvolProviderSettingsConverter calls this only when the vVol group details contain at least
   // one VmDetails. Each entry's id list may be null.
   public void setVvolVmDetails(List<IeVvolVmDetails> vvolVmDetails) {
      this.vvolVmDetails = vvolVmDetails;
   }

   // A single optional object rather than a list. It is omitted when null.
   @XmlElementRef(required = false)
   public IeHbrDetails getHbrDetails() {
      return hbrDetails;
   }

   public void setHbrDetails(IeHbrDetails hbrDetails) {
      this.hbrDetails = hbrDetails;
   }
}
