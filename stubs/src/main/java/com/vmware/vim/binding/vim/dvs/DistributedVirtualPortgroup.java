/*
 * Stand-in for the vmodl bindings: a portgroup of a distributed switch.
 * Property getters name the properties PropertyCollector paths and traversals use.
 */
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.Network;

public interface DistributedVirtualPortgroup extends Network {

   ConfigInfo getConfig();

   /** The configuration: whether it is the uplink portgroup, and its backing ("standard", "nsx"). */
   public static class ConfigInfo extends DataObjectImpl {

      private Boolean uplink;
      private String backingType;

      public Boolean getUplink() {
         return uplink;
      }

      public void setUplink(Boolean uplink) {
         this.uplink = uplink;
      }

      public String getBackingType() {
         return backingType;
      }

      public void setBackingType(String backingType) {
         this.backingType = backingType;
      }
   }
}
