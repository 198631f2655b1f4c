/* Stand-in for the vmodl bindings: the facts of the site a disaster-recovery server belongs to. */
package com.vmware.vim.binding.drextapi;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class LocalSiteInfo extends DataObjectImpl {

   public String siteUuid;
   public String siteName;
   public String vcUrl;

   public String getSiteUuid() {
      return siteUuid;
   }

   public void setSiteUuid(String siteUuid) {
      this.siteUuid = siteUuid;
   }

   public String getSiteName() {
      return siteName;
   }

   public void setSiteName(String siteName) {
      this.siteName = siteName;
   }

   public String getVcUrl() {
      return vcUrl;
   }

   public void setVcUrl(String vcUrl) {
      this.vcUrl = vcUrl;
   }
}
