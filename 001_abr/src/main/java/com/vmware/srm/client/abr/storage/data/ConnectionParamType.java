/*
 * Four kinds of connection parameter; toString wraps the constant's name in a labelled block
 * rather than returning it bare.
 */
package com.vmware.srm.client.abr.storage.data;

import com.vmware.vim.vmomi.core.util.StringUtil;

public enum ConnectionParamType {
   UserName, Password, Opaque, Address;

   @Override
   public String toString() {
      return "ConnectionParamType {"
                  + StringUtil.indent("\nname=" + super.toString(), false) + "\n}";
   }
}
