/*
 * Names the three kinds of array manager change.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.vim.vmomi.core.util.StringUtil;

public enum ArrayManagerMutationType {
   DiscoverArrayPairs,
   Delete,
   Edit;

   /**
    * For Delete this returns a block that holds name=Delete, not plain Delete, so use name()
    * wherever the bare constant is needed.
    */
   @Override
   public String toString() {
      return "ArrayManagerMutationType {" +
      StringUtil.indent("\nname=" + super.toString(), false) + "\n" +
      "}";
   }
}
