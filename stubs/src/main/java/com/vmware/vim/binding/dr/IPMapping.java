/* Stand-in for the vmodl bindings: the IP customization rules of a network mapping. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;

public class IPMapping extends DataObjectImpl {

   public String name;
   public SubnetRule[] rules;

   public IPMapping() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public SubnetRule[] getRules() {
      return rules;
   }

   public void setRules(SubnetRule[] rules) {
      this.rules = rules;
   }

   public static class SubnetRule extends DataObjectImpl {

      public String Name;
      public String localSubnet;
      public String remoteSubnet;
      public String[] dnsSuffixes;
      public IPSettings remoteIPSettings;

      public SubnetRule() {
      }

      public String getName() {
         return Name;
      }

      public void setName(String Name) {
         this.Name = Name;
      }

      public String getLocalSubnet() {
         return localSubnet;
      }

      public void setLocalSubnet(String localSubnet) {
         this.localSubnet = localSubnet;
      }

      public String getRemoteSubnet() {
         return remoteSubnet;
      }

      public void setRemoteSubnet(String remoteSubnet) {
         this.remoteSubnet = remoteSubnet;
      }

      public String[] getDnsSuffixes() {
         return dnsSuffixes;
      }

      public void setDnsSuffixes(String[] dnsSuffixes) {
         this.dnsSuffixes = dnsSuffixes;
      }

      public IPSettings getRemoteIPSettings() {
         return remoteIPSettings;
      }

      public void setRemoteIPSettings(IPSettings remoteIPSettings) {
         this.remoteIPSettings = remoteIPSettings;
      }
   }
}
