/* Stand-in for the vmodl bindings: what the guest tools report about a virtual machine's guest. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.net.DnsConfigInfo;
import com.vmware.vim.binding.vim.net.IpConfigInfo;
import com.vmware.vim.binding.vim.net.IpRouteConfigInfo;
import com.vmware.vim.binding.vim.net.NetBIOSConfigInfo;

public class GuestInfo extends DataObjectImpl {

   private String guestId;
   private String guestFullName;
   public String guestState;
   private String hostName;
   private String ipAddress;
   private String toolsRunningStatus;
   private String toolsVersionStatus;
   public NicInfo[] net;
   public StackInfo[] ipStack;

   public String getGuestId() {
      return guestId;
   }

   public void setGuestId(String guestId) {
      this.guestId = guestId;
   }

   public String getGuestFullName() {
      return guestFullName;
   }

   public void setGuestFullName(String guestFullName) {
      this.guestFullName = guestFullName;
   }

   public String getGuestState() {
      return guestState;
   }

   public void setGuestState(String guestState) {
      this.guestState = guestState;
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public String getToolsRunningStatus() {
      return toolsRunningStatus;
   }

   public void setToolsRunningStatus(String toolsRunningStatus) {
      this.toolsRunningStatus = toolsRunningStatus;
   }

   public String getToolsVersionStatus() {
      return toolsVersionStatus;
   }

   public void setToolsVersionStatus(String toolsVersionStatus) {
      this.toolsVersionStatus = toolsVersionStatus;
   }

   public NicInfo[] getNet() {
      return net;
   }

   public void setNet(NicInfo[] net) {
      this.net = net;
   }

   public StackInfo[] getIpStack() {
      return ipStack;
   }

   public void setIpStack(StackInfo[] ipStack) {
      this.ipStack = ipStack;
   }

   /**
    * Only running; the vim binding's guest state also has notRunning, resetting, shuttingDown,
    * standby and unknown.
    */
   public enum GuestState {
      running
   }

   /**
    * Only guestToolsNotInstalled; the vim binding also names statuses such as guestToolsCurrent
    * and guestToolsNeedUpgrade.
    */
   public enum ToolsVersionStatus {
      guestToolsNotInstalled
   }

   /** A network card as the guest sees it; deviceConfigId is the key of its virtual device. */
   public static class NicInfo extends DataObjectImpl {

      public int deviceConfigId;
      public IpConfigInfo ipConfig;
      public DnsConfigInfo dnsConfig;
      public NetBIOSConfigInfo netBIOSConfig;

      public int getDeviceConfigId() {
         return deviceConfigId;
      }

      public void setDeviceConfigId(int deviceConfigId) {
         this.deviceConfigId = deviceConfigId;
      }

      public IpConfigInfo getIpConfig() {
         return ipConfig;
      }

      public void setIpConfig(IpConfigInfo ipConfig) {
         this.ipConfig = ipConfig;
      }

      public DnsConfigInfo getDnsConfig() {
         return dnsConfig;
      }

      public void setDnsConfig(DnsConfigInfo dnsConfig) {
         this.dnsConfig = dnsConfig;
      }

      public NetBIOSConfigInfo getNetBIOSConfig() {
         return netBIOSConfig;
      }

      public void setNetBIOSConfig(NetBIOSConfigInfo netBIOSConfig) {
         this.netBIOSConfig = netBIOSConfig;
      }
   }

   /** A network stack of the guest: its DNS settings and routes. */
   public static class StackInfo extends DataObjectImpl {

      public DnsConfigInfo dnsConfig;
      public IpRouteConfigInfo ipRouteConfig;

      public DnsConfigInfo getDnsConfig() {
         return dnsConfig;
      }

      public void setDnsConfig(DnsConfigInfo dnsConfig) {
         this.dnsConfig = dnsConfig;
      }

      public IpRouteConfigInfo getIpRouteConfig() {
         return ipRouteConfig;
      }

      public void setIpRouteConfig(IpRouteConfigInfo ipRouteConfig) {
         this.ipRouteConfig = ipRouteConfig;
      }
   }
}
