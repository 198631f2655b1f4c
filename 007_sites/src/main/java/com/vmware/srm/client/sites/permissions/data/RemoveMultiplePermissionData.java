/*
 * Wraps an array of RemovePermissionData so that several removals travel as one DrData; the array
 * reference is stored and returned as given, and toString prints it as one indented member.
 */
package com.vmware.srm.client.sites.permissions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RemoveMultiplePermissionData implements DrData {

   private RemovePermissionData[] _datas;

   public RemovePermissionData[] getDatas() {
      return _datas;
   }

   public void setDatas(RemovePermissionData[] datas) {
      this._datas = datas;
   }

   @Override
   public String toString() {
      return "RemoveMultiplePermissionData {" + StringUtil.indent(
          "\n" + StringUtils
              .toStringMemberObject("_datas = ", _datas), false) +
          "\n}";
   }
}
