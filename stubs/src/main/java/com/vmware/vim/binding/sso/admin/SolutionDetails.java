/* Stand-in for the vmodl bindings: the description and certificate (base64 DER) of a solution user. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class SolutionDetails extends DataObjectImpl {

   private String description;
   private String certificate;

   public SolutionDetails() {
   }

   public SolutionDetails(String description, String certificate) {
      this.description = description;
      this.certificate = certificate;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getCertificate() {
      return certificate;
   }

   public void setCertificate(String certificate) {
      this.certificate = certificate;
   }
}
