/* Stand-in for the vmodl bindings: IP settings with the WINS servers (primary, secondary) of Windows guests. */
package com.vmware.vim.binding.drextapi;

public class WindowsIPSettings extends IPSettings {

   private String[] wins;
   private String netBios;

   public WindowsIPSettings() {
   }

   public WindowsIPSettings(String[] gateways, String[] ipv6Gateways, String[] dnsServers, String dnsDomain,
         String[] wins, String netBios) {
      super(gateways, ipv6Gateways, dnsServers, dnsDomain);
      this.wins = wins;
      this.netBios = netBios;
   }

   public String[] getWins() {
      return wins;
   }

   public void setWins(String[] wins) {
      this.wins = wins;
   }

   public String getNetBios() {
      return netBios;
   }

   public void setNetBios(String netBios) {
      this.netBios = netBios;
   }
}
