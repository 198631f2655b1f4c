/*
 * Names a ping outcome; toString prints a block holding name=Failure, not plain Failure.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.vim.vmomi.core.util.StringUtil;

public enum ArrayPingStatus {
   Unknown,
   Success,
   Failure;

   @Override
   public String toString() {
      return "ArrayPingStatus {" +
      StringUtil.indent("\nname=" + super.toString(), false) + "\n" +
      "}";
   }
}
