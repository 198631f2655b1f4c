/* Stand-in for the vmodl bindings: the IP customization of a network card on recovery. Public fields: callers use them. */
package com.vmware.vim.binding.dr.vimext;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;

public class NicInfo extends DataObjectImpl {

   public String macAddress;
   public int deviceId;
   public IPSettings ipSettings;
   public String[] dnsSuffixes;

   public NicInfo() {
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public int getDeviceId() {
      return deviceId;
   }

   public void setDeviceId(int deviceId) {
      this.deviceId = deviceId;
   }

   public IPSettings getIpSettings() {
      return ipSettings;
   }

   public void setIpSettings(IPSettings ipSettings) {
      this.ipSettings = ipSettings;
   }

   public String[] getDnsSuffixes() {
      return dnsSuffixes;
   }

   public void setDnsSuffixes(String[] dnsSuffixes) {
      this.dnsSuffixes = dnsSuffixes;
   }
}
