/* Stand-in for the vmodl bindings: facts about a VC server. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

/**
 * This stub keeps three fields, while the public vSphere AboutInfo also has name, vendor,
 * apiVersion and others.
 */
public class AboutInfo extends DataObjectImpl {

   private String instanceUuid;
   public String version;
   public String build;

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getBuild() {
      return build;
   }

   public void setBuild(String build) {
      this.build = build;
   }
}
