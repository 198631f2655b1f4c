/* Stand-in for the vmodl bindings: the IP addresses of a guest network card. Public fields: callers use them. */
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class IpConfigInfo extends DataObjectImpl {

   public IpAddress[] ipAddress;

   public IpConfigInfo() {
   }

   public IpAddress[] getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(IpAddress[] ipAddress) {
      this.ipAddress = ipAddress;
   }

   /**
    * Each address here lacks the state and lifetime that the vim binding's address carries.
    */
   public static class IpAddress extends DataObjectImpl {

      public String ipAddress;
      public int prefixLength;
      public String origin;

      public IpAddress() {
      }

      public String getIpAddress() {
         return ipAddress;
      }

      public void setIpAddress(String ipAddress) {
         this.ipAddress = ipAddress;
      }

      public int getPrefixLength() {
         return prefixLength;
      }

      public void setPrefixLength(int prefixLength) {
         this.prefixLength = prefixLength;
      }

      public String getOrigin() {
         return origin;
      }

      public void setOrigin(String origin) {
         this.origin = origin;
      }
   }
}
