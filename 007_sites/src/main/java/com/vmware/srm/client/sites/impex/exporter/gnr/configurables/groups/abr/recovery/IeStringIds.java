/*
 * Holds a pair of string identifiers for the same item as seen from the protected side and the
 * recovery side, marshalled as IeStringIds. The NFS and VMFS recovery datastores use it for their
 * device and device group id pairs.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "protectedId", "recoveryId" })
@XmlRootElement(name = "IeStringIds")
public class IeStringIds extends Configurable {

   private static final long serialVersionUID = 1L;

   private String protectedId;

   private String recoveryId;


   public IeStringIds() {
   }

   public IeStringIds(String protectedId, String recoveryId) {
      this.protectedId = protectedId;
      this.recoveryId = recoveryId;
   }

   // Both ids are marked required, but nothing here checks for null, so callers must set both
   // before export.
   @XmlElement(required = true)
   public String getProtectedId() {
      return protectedId;
   }

   public void setProtectedId(String protectedId) {
      this.protectedId = protectedId;
   }

   @XmlElement(required = true)
   public String getRecoveryId() {
      return recoveryId;
   }

   public void setRecoveryId(String recoveryId) {
      this.recoveryId = recoveryId;
   }
}
