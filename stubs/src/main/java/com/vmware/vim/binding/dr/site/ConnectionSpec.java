/* Stand-in for the vmodl bindings: how to reach the paired site. */
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ConnectionSpec extends DataObjectImpl {

   public String address;
   public Integer port;
   public String thumbprint;
   public String vcInstanceId;
   public ServiceSslInfo[] sslInfo;

   public ConnectionSpec() {
   }

   public String getAddress() {
      return address;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   public Integer getPort() {
      return port;
   }

   public void setPort(Integer port) {
      this.port = port;
   }

   public String getThumbprint() {
      return thumbprint;
   }

   public void setThumbprint(String thumbprint) {
      this.thumbprint = thumbprint;
   }

   public String getVcInstanceId() {
      return vcInstanceId;
   }

   public void setVcInstanceId(String vcInstanceId) {
      this.vcInstanceId = vcInstanceId;
   }

   public ServiceSslInfo[] getSslInfo() {
      return sslInfo;
   }

   public void setSslInfo(ServiceSslInfo[] sslInfo) {
      this.sslInfo = sslInfo;
   }
}
