/*
 * Adds a settable vcId string, which ProtectionFolder.createProtectionList turns into stubs.
 */
package com.vmware.srm.o11n.model;

public class ReplicatedScriptingObject extends ScriptingObjectExt {
   private String vcId;

   public String getVcId() {
      return vcId;
   }

   public void setVcId(String vcId) {
      this.vcId = vcId;
   }
}
