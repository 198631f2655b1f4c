/* Stand-in for the vmodl bindings: a summary of a virtual machine. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class Summary extends DataObjectImpl {

   private ConfigSummary config;

   public ConfigSummary getConfig() {
      return config;
   }

   public void setConfig(ConfigSummary config) {
      this.config = config;
   }

   /**
    * Only vmPathName; the vim binding's summary has name, template and more.
    */
   public static class ConfigSummary extends DataObjectImpl {

      private String vmPathName;

      public String getVmPathName() {
         return vmPathName;
      }

      public void setVmPathName(String vmPathName) {
         this.vmPathName = vmPathName;
      }
   }
}
