/* Stand-in for the vmodl bindings: the last error of a connection from a site to a service. */
package com.vmware.vim.binding.dr.site;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.Calendar;

public class ConnectionErrorInfo extends DataObjectImpl {

   private String serviceProduct;
   public String serviceType;
   private String serviceUrl;
   public MethodFault error;
   private Calendar date;

   public ConnectionErrorInfo() {
   }

   public String getServiceProduct() {
      return serviceProduct;
   }

   public void setServiceProduct(String serviceProduct) {
      this.serviceProduct = serviceProduct;
   }

   public String getServiceType() {
      return serviceType;
   }

   public void setServiceType(String serviceType) {
      this.serviceType = serviceType;
   }

   public String getServiceUrl() {
      return serviceUrl;
   }

   public void setServiceUrl(String serviceUrl) {
      this.serviceUrl = serviceUrl;
   }

   public MethodFault getError() {
      return error;
   }

   public void setError(MethodFault error) {
      this.error = error;
   }

   public Calendar getDate() {
      return date;
   }

   public void setDate(Calendar date) {
      this.date = date;
   }
}
