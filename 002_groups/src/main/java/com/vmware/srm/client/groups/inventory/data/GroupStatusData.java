/*
 * Carries one group status as request or response data. The no-argument constructor leaves the
 * status null until setStatus is called, and toString prints whatever status is held, null
 * included, inside a braced block.
 */
package com.vmware.srm.client.groups.inventory.data;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class GroupStatusData implements DrData {
   private GroupStatus _status;

   public GroupStatusData() {
   }

   public GroupStatusData(GroupStatus status) {
      _status = status;
   }

   public GroupStatus getStatus() {
      return _status;
   }

   public void setStatus(GroupStatus status) {
      _status = status;
   }

   @Override
   public String toString() {
      String result = "GroupStatusData {" +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_status = ", _status), false) +
            "\n}";
      return result;
   }
}
