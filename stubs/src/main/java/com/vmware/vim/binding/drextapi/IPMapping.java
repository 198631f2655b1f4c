/* Stand-in for the vmodl bindings: the subnet rules of one network mapping, kept by the recovery-site server. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class IPMapping extends DataObjectImpl {

   private String key;
   private SubnetRule[] rules;

   public IPMapping() {
   }

   public IPMapping(String key, SubnetRule[] rules) {
      this.key = key;
      this.rules = rules;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public SubnetRule[] getRules() {
      return rules;
   }

   public void setRules(SubnetRule[] rules) {
      this.rules = rules;
   }

   /** Subnets in address/prefix form, e.g. 10.0.0.0/24. */
   public static class SubnetRule extends DataObjectImpl {

      private String key;
      private String recoverySubnet;
      private String protectedSubnet;
      private IPSettings settings;
      private String[] dnsSuffixes;

      public SubnetRule() {
      }

      public SubnetRule(String key, String recoverySubnet, String protectedSubnet, IPSettings settings,
            String[] dnsSuffixes) {
         this.key = key;
         this.recoverySubnet = recoverySubnet;
         this.protectedSubnet = protectedSubnet;
         this.settings = settings;
         this.dnsSuffixes = dnsSuffixes;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getRecoverySubnet() {
         return recoverySubnet;
      }

      public void setRecoverySubnet(String recoverySubnet) {
         this.recoverySubnet = recoverySubnet;
      }

      public String getProtectedSubnet() {
         return protectedSubnet;
      }

      public void setProtectedSubnet(String protectedSubnet) {
         this.protectedSubnet = protectedSubnet;
      }

      public IPSettings getSettings() {
         return settings;
      }

      public void setSettings(IPSettings settings) {
         this.settings = settings;
      }

      public String[] getDnsSuffixes() {
         return dnsSuffixes;
      }

      public void setDnsSuffixes(String[] dnsSuffixes) {
         this.dnsSuffixes = dnsSuffixes;
      }
   }
}
