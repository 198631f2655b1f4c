/* Stand-in for the vmodl bindings: the routing table of a guest IP stack. Public fields: callers use them. */
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class IpRouteConfigInfo extends DataObjectImpl {

   public IpRoute[] ipRoute;

   public IpRouteConfigInfo() {
   }

   public IpRoute[] getIpRoute() {
      return ipRoute;
   }

   public void setIpRoute(IpRoute[] ipRoute) {
      this.ipRoute = ipRoute;
   }

   public static class IpRoute extends DataObjectImpl {

      public String network;
      public int prefixLength;
      public Gateway gateway;

      public IpRoute() {
      }

      public String getNetwork() {
         return network;
      }

      public void setNetwork(String network) {
         this.network = network;
      }

      public int getPrefixLength() {
         return prefixLength;
      }

      public void setPrefixLength(int prefixLength) {
         this.prefixLength = prefixLength;
      }

      public Gateway getGateway() {
         return gateway;
      }

      public void setGateway(Gateway gateway) {
         this.gateway = gateway;
      }
   }

   public static class Gateway extends DataObjectImpl {

      public String ipAddress;
      public String device;

      public Gateway() {
      }

      public String getIpAddress() {
         return ipAddress;
      }

      public void setIpAddress(String ipAddress) {
         this.ipAddress = ipAddress;
      }

      public String getDevice() {
         return device;
      }

      public void setDevice(String device) {
         this.device = device;
      }
   }
}
