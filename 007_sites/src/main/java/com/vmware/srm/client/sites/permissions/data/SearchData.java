/*
 * Holds a domain and a search string, the same two inputs that UsersUtil.getUsersData takes, as a
 * DrData with getters and setters.
 */
package com.vmware.srm.client.sites.permissions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class SearchData  implements DrData {

   private DomainData _domainData;
   private String _searchStr;

   public DomainData getDomainData()  {
      return _domainData;
   }

   public void setDomainData(DomainData domainData) {
      this._domainData = domainData;
   }

   public String getSearchStr()  {
      return _searchStr;
   }

   public void setSearchStr(String searchStr) {
      this._searchStr = searchStr;
   }

   @Override
   public String toString() {
      // The two members are joined with no comma between them, each starting on its own indented
      // line.
      return "SearchData {" +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_domainData = "
             , _domainData), false) + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_searchStr = "
             , _searchStr), false) +
         "\n}";
   }
}
