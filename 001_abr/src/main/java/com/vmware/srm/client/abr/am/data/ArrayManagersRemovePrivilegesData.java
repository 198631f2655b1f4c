/*
 * Bundles three flags with a list of ArrayPairData entries: a local privilege flag, a remote
 * privilege flag and a remote connection flag. All flags start false and the list starts null. A
 * caller reading an unfilled object therefore sees no privileges, no connection and no pairs.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class ArrayManagersRemovePrivilegesData implements DrData {

   private boolean _hasLocalPrivilege;
   private boolean _hasRemotePrivilege;
   private boolean _hasRemoteConnection;
   /**
    * Typed as ArrayPairData, but ArrayPairExtendedData entries also fit because that class extends
    * it. The list object is shared with the caller that set it.
    */
   private List<ArrayPairData> _arrayPairs;

   /**
    * The boolean accessors in this class are named get..., not is..., unlike isEnabled in
    * ArrayPairData, so callers must use these exact names.
    */
   public boolean getHasLocalPrivilege() {
      return _hasLocalPrivilege;
   }

   public void setHasLocalPrivilege(boolean hasLocalPrivilege) {
      this._hasLocalPrivilege = hasLocalPrivilege;
   }

   public boolean getHasRemotePrivilege() {
      return _hasRemotePrivilege;
   }

   public void setHasRemotePrivilege(boolean hasRemotePrivilege) {
      this._hasRemotePrivilege = hasRemotePrivilege;
   }

   public boolean getHasRemoteConnection() {
      return _hasRemoteConnection;
   }

   public void setHasRemoteConnection(boolean hasRemoteConnection) {
      this._hasRemoteConnection = hasRemoteConnection;
   }

   public List<ArrayPairData> getArrayPairs() {
      return _arrayPairs;
   }

   public void setArrayPairs(List<ArrayPairData> arrayPairs) {
      this._arrayPairs = arrayPairs;
   }

   @Override
   public String toString() {
      return "ArrayManagersRemovePrivilegesData {" +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_hasLocalPrivilege = ", _hasLocalPrivilege), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_hasRemotePrivilege = ", _hasRemotePrivilege), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_hasRemoteConnection = ", _hasRemoteConnection), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayPairs = ", _arrayPairs), false) + "\n" +
      "}";
   }
}
