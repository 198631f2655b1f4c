/* Stand-in for the vmodl bindings: the license of a disaster-recovery server (cost unit e.g. per vm or per cpuCore). */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import java.util.Calendar;

public class LicenseInfo extends DataObjectImpl {

   private String editionKey;
   private Integer expiryDays;
   private Calendar expiryDate;
   private String productName;
   private String productVersion;
   private Integer total;
   private Integer used;
   private String costUnit;

   public String getEditionKey() {
      return editionKey;
   }

   public void setEditionKey(String editionKey) {
      this.editionKey = editionKey;
   }

   public Integer getExpiryDays() {
      return expiryDays;
   }

   public void setExpiryDays(Integer expiryDays) {
      this.expiryDays = expiryDays;
   }

   public Calendar getExpiryDate() {
      return expiryDate;
   }

   public void setExpiryDate(Calendar expiryDate) {
      this.expiryDate = expiryDate;
   }

   public String getProductName() {
      return productName;
   }

   public void setProductName(String productName) {
      this.productName = productName;
   }

   public String getProductVersion() {
      return productVersion;
   }

   public void setProductVersion(String productVersion) {
      this.productVersion = productVersion;
   }

   public Integer getTotal() {
      return total;
   }

   public void setTotal(Integer total) {
      this.total = total;
   }

   public Integer getUsed() {
      return used;
   }

   public void setUsed(Integer used) {
      this.used = used;
   }

   public String getCostUnit() {
      return costUnit;
   }

   public void setCostUnit(String costUnit) {
      this.costUnit = costUnit;
   }
}
