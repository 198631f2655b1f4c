/*
 * Pairs a domain name with a MoRefData reference and orders instances by name; UsersUtil reads the
 * reference's server GUID to pick which vCenter server to search.
 */
package com.vmware.srm.client.sites.permissions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class DomainData  implements DrData,  Comparable<DomainData>  {

   private String _domainName;
   private MoRefData _domain;

   /**
    * Leaves both fields null; such an instance sorts before any instance that has a name.
    */
   public DomainData() {
   }

   public DomainData(String domainName, MoRefData ref) {
      _domainName = domainName;
      _domain = ref;
   }

   public MoRefData getDomain()  {
      return _domain;
   }

   public void setDomain(MoRefData domain) {
      this._domain = domain;
   }

   public String getDomainName()  {
      return _domainName;
   }

   public void setDomainName(String domainName) {
      this._domainName = domainName;
   }

   @Override
   public int compareTo(DomainData other) {
      if (other == null) {
         return 1;
      }

      if (_domainName == null && other._domainName == null) {
         return 0;
      }

      if (_domainName == null) {
         return -1;
      }

      if (other._domainName == null) {
         return 1;
      }

      return _domainName.compareToIgnoreCase(other._domainName);
   }

   @Override
   public String toString() {
      return "DomainData {" +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_domainName = "
             , _domainName), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_domain = "
             , _domain), false) +
         "\n}";
   }
}
