/*
 * Holds a fault domain id alongside the inherited SRM id;
 * ProtectionFolder.constructReplicationGroups pairs the two into a ReplicationGroupId when
 * creating a Vvol protection group.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;

@VsoFinder(name = "ReplicationGroup",
           image = "images/Datastore-16x16.png",
           idAccessor = ("getId()"))
@VsoObject(description = "Represents a replication group within a fault domain")
public class ReplicationGroup extends SrmScriptingObject {
   public final static String TYPE = "ReplicationGroup";

   private String faultDomainId;
   
   public String getFaultDomainId() {
      return faultDomainId;
   }

   public void setFaultDomainId(String faultDomainId) {
      this.faultDomainId = faultDomainId;
   }
}
