/*
 * Recovery record for an NFS datastore, written as RecoveryNfsDatastore. The inherited
 * protected-side properties come first, then the protected mount server and the optional device
 * group and device id pairs. Each pair is an IeStringIds holding the protected and recovery
 * identifiers.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore;

import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.IeStringIds;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "protectedMountServer", "deviceGroupId", "deviceId" })
@XmlRootElement(name = "RecoveryNfsDatastore")
public class IeRecoveryNfsDatastore extends IeRecoveryDatastore {

   private static final long serialVersionUID = 1L;

   /**
    * Protected nfs datastore mount server.
    */
   private String protectedMountServer;

   private IeStringIds deviceGroupId;

   // A single id pair, whereas IeRecoveryVmfsDatastore keeps a list of device id pairs.
   private IeStringIds deviceId;


   public IeRecoveryNfsDatastore() {
   }

   // Sets only the mount server; the inherited fields and id pairs stay null until their setters
   // are called.
   public IeRecoveryNfsDatastore(String protectedMountServer) {
      this.protectedMountServer = protectedMountServer;
   }

   @XmlElement(required = true)
   public String getProtectedMountServer() {
      return protectedMountServer;
   }

   public void setProtectedMountServer(String protectedMountServer) {
      this.protectedMountServer = protectedMountServer;
   }

   // Optional and not nillable, so a null pair is left out of the output entirely.
   @XmlElement(required = false)
   public IeStringIds getDeviceGroupId() {
      return deviceGroupId;
   }

   public void setDeviceGroupId(IeStringIds deviceGroupId) {
      this.deviceGroupId = deviceGroupId;
   }

   @XmlElement(required = false)
   public IeStringIds getDeviceId() {
      return deviceId;
   }

   public void setDeviceId(IeStringIds devicesId) {
      this.deviceId = devicesId;
   }
}
