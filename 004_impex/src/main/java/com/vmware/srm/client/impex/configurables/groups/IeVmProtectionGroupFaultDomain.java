/*
 * Fault domain of a VM protection group, written as a FaultDomain element with an id, a name and
 * its replication groups, in that order. IeVmProtectionGroup refers to it through @XmlElementRef,
 * so this root element name is what appears inside the parent group.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"id", "name", "replicationGroups"})
@XmlRootElement(name = "FaultDomain")
public class IeVmProtectionGroupFaultDomain extends Configurable {

   private static final long serialVersionUID = 1L;

   private String id;

   private String name;

   private List<IeVmProtectionGroupReplicationGroup> replicationGroups;

   /**
    * Constructor needed for unmarshalling/marshalling.
    */
   public IeVmProtectionGroupFaultDomain() {
   }

   // Keeps the given list itself, not a copy, so changes the caller later makes to it show up in
   // the export.
   public IeVmProtectionGroupFaultDomain(final String id,
                                         final String name,
                                         final List<IeVmProtectionGroupReplicationGroup> replicationGroups) {
      this.id = id;
      this.name = name;
      this.replicationGroups = replicationGroups;
   }

   @XmlElement(required = false)
   public String getId() {
      return id;
   }

   public void setId(final String id) {
      this.id = id;
   }

   @XmlElement(required = false)
   public String getName() {
      return name;
   }

   public void setName(final String name) {
      this.name = name;
   }

   // Each replication group is written under its own class's root element name; a null list writes
   // none.
   @XmlElementRef(required = false)
   public List<IeVmProtectionGroupReplicationGroup> getReplicationGroups() {
      return replicationGroups;
   }

   public void setReplicationGroups(final List<IeVmProtectionGroupReplicationGroup> replicationGroups) {
      this.replicationGroups = replicationGroups;
   }
}
