/*
 * Pairs a replicated datastore with the storage extents behind it and writes them as
 * ProtectionReplicatedDatastore. The datastore identifier is a required element and comes first.
 * Extents follow as repeated ProtectionReplicatedDatastoreExtent elements, because @XmlElementRef
 * takes each entry's name from that class's root element.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.replicatedDatastore;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "datastore", "extents" })
@XmlRootElement(name = "ProtectionReplicatedDatastore")
public class IeReplicatedDatastore extends Configurable {

   private static final long serialVersionUID = 1L;

   private String datastore;

   private List<IeReplicatedDatastoreExtent> extents;


   public IeReplicatedDatastore() {
   }

   // Leaves extents null; callers add them with setExtents, or no extent elements are written.
   public IeReplicatedDatastore(String datastore) {
      this.datastore = datastore;
   }

   @XmlElement(required = true)
   public String getDatastore() {
      return datastore;
   }

   public void setDatastore(String datastore) {
      this.datastore = datastore;
   }

   @XmlElementRef(required = false)
   public List<IeReplicatedDatastoreExtent> getExtents() {
      return extents;
   }

   public void setExtents(List<IeReplicatedDatastoreExtent> extents) {
      this.extents = extents;
   }
}
