/* Stand-in for the vmodl bindings: a service provider registered with SSO (certificate in base64 DER). */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class RelyingParty extends DataObjectImpl {

   private String name;
   private String loginUrl;
   private String logoutUrl;
   private String certificate;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getLoginUrl() {
      return loginUrl;
   }

   public void setLoginUrl(String loginUrl) {
      this.loginUrl = loginUrl;
   }

   public String getLogoutUrl() {
      return logoutUrl;
   }

   public void setLogoutUrl(String logoutUrl) {
      this.logoutUrl = logoutUrl;
   }

   public String getCertificate() {
      return certificate;
   }

   public void setCertificate(String certificate) {
      this.certificate = certificate;
   }
}
