/*
 * Outcomes chosen by AbrUtils.calculateSraStatus; toString wraps the constant name in a labelled
 * block.
 */
package com.vmware.srm.client.abr.storage.data;

import com.vmware.vim.vmomi.core.util.StringUtil;

public enum SraStatus {
   Ok, NotInstalled, VersionMismatch, RemoteBroken;

   @Override
   public String toString() {
      return "SraStatus {"
                  + StringUtil.indent("\nname=" + super.toString(), false) + "\n}";
   }
}
