/*
 * Carries one server entry returned by the inventory handler: its authentication flag, its site
 * name and its DR service instance reference, each with a plain getter and setter and no
 * validation.
 */
package com.vmware.srm.client.sites.inventory.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ServerData implements DrData {

   private boolean _isAuthenticated;
   private String _siteName;
   private MoRefData _serviceInstance;

   public boolean getIsAuthenticated() {
      return this._isAuthenticated;
   }

   public void setIsAuthenticated(boolean isAuthenticated) {
      this._isAuthenticated = isAuthenticated;
   }

   public String getSiteName() {
      return this._siteName;
   }

   public void setSiteName(String siteName) {
      this._siteName = siteName;
   }

   public MoRefData getServiceInstance() {
      return this._serviceInstance;
   }

   public void setServiceInstance(MoRefData serviceInstance) {
      this._serviceInstance = serviceInstance;
   }

   @Override
   public String toString() {
      // Puts each field on its own indented line between braces, with commas between the fields.
      return "ServerData {"
            + StringUtil.indent(
                  "\n"
                      + StringUtils.toStringMemberObject("_isAuthenticated = ", _isAuthenticated), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_siteName = ", _siteName), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_serviceInstance = ", _serviceInstance),
                  false) + "\n}";
   }
}
