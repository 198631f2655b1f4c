/*
 * Recovery record for a VMFS datastore, written as RecoveryVmfsDatastore after the inherited
 * protected-side properties. It adds the datastore's extents as RecoveryExtent elements, one
 * optional device group id pair and a list of device id pairs. Each pair is an IeStringIds that
 * maps a protected identifier to a recovery identifier.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore;

import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.IeStringIds;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "extents", "deviceGroupId", "deviceIds" })
@XmlRootElement(name = "RecoveryVmfsDatastore")
public class IeRecoveryVmfsDatastore extends IeRecoveryDatastore {

   private static final long serialVersionUID = 1L;

   /**
    * Protected vmfs datastore extents, represent its disk partitions.
    */
   private List<IeRecoveryExtent> extents;

   private IeStringIds deviceGroupId;

   // A list, unlike the single deviceId in the NFS variant, so one VMFS datastore can map several
   // devices.
   private List<IeStringIds> deviceIds;


   @XmlElementRef(required = false)
   public List<IeRecoveryExtent> getExtents() {
      return extents;
   }

   public void setExtents(List<IeRecoveryExtent> extents) {
      this.extents = extents;
   }

   @XmlElement(required = false)
   public IeStringIds getDeviceGroupId() {
      return deviceGroupId;
   }

   public void setDeviceGroupId(IeStringIds deviceGroupId) {
      this.deviceGroupId = deviceGroupId;
   }

   // Each pair becomes its own deviceIds element, and a null list writes none.
   @XmlElement(required = false)
   public List<IeStringIds> getDeviceIds() {
      return deviceIds;
   }

   public void setDeviceIds(List<IeStringIds> deviceIds) {
      this.deviceIds = deviceIds;
   }

}
