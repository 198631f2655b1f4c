/*
 * Wraps a single array of network references as a DrData value, with a getter, a setter and a
 * toString that prints the array.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 *  Provides a list of network references.
 */
public class NetworksListData implements DrData {

   private MoRefData[] _networksMoRefs;

   public MoRefData[] getNetworksMoRefs() {
      return _networksMoRefs;
   }

   /**
    * Stores the caller's array itself, not a copy; null and empty arrays are both accepted.
    */
   public void setNetworksMoRefs(MoRefData[] networksMoRefs) {
      this._networksMoRefs = networksMoRefs;
   }

   @Override
   public String toString() {
      return "NetworksListData {"
               + StringUtil
                        .indent("\n"
                                 + StringUtils.toStringMemberObject("_networksMoRefs = ",
                                          _networksMoRefs),
                                 false) + "\n" + "}";
   }
}
