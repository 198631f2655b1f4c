/* Stand-in for the vmodl bindings: the NetBIOS configuration of a Windows guest. Public fields: callers use them. */
package com.vmware.vim.binding.vim.net;

public class WinNetBIOSConfigInfo extends NetBIOSConfigInfo {

   public String primaryWINS;
   public String secondaryWINS;

   public WinNetBIOSConfigInfo() {
   }

   public String getPrimaryWINS() {
      return primaryWINS;
   }

   public void setPrimaryWINS(String primaryWINS) {
      this.primaryWINS = primaryWINS;
   }

   public String getSecondaryWINS() {
      return secondaryWINS;
   }

   public void setSecondaryWINS(String secondaryWINS) {
      this.secondaryWINS = secondaryWINS;
   }
}
