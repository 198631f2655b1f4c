/*
 * Represents one user or group found by a directory search: the principal name, a display name and
 * a group flag. UsersUtil builds one per search hit and stores them in a TreeSet, so compareTo
 * defines both their order and which entries count as duplicates.
 */
package com.vmware.srm.client.sites.permissions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class UsersGroupsData implements DrData, Comparable<UsersGroupsData> {

   private String _principalName;
   private String _userName;
   private boolean _groupFlag;

   /**
    * Leaves both names null and the flag false; a null principal sorts first.
    */
   public UsersGroupsData() {
   }

   public UsersGroupsData(String principal, String userName, boolean group) {
      _principalName = principal;
      _userName = userName;
      _groupFlag = group;
   }

   public String getPrincipal() {
      return _principalName;
   }

   public void setPrincipal(String principal) {
      this._principalName = principal;
   }

   public String getUserName() {
      return _userName;
   }

   public void setUserName(String userName) {
      this._userName = userName;
   }

   public boolean isGroup() {
      return _groupFlag;
   }

   public void setGroup(boolean group) {
      this._groupFlag = group;
   }

   @Override
   public int compareTo(UsersGroupsData other) {
      if (other == null) {
         return 1;
      }

      if (_principalName == null && other._principalName == null) {
         return 0;
      }

      if (_principalName == null) {
         return -1;
      }

      if (other._principalName == null) {
         return 1;
      }

      return _principalName.compareToIgnoreCase(other._principalName);
   }

   @Override
   public String toString() {
      return "UsersGroupsData {" +
         StringUtil.indent("\n" + StringUtils
             .toStringMemberObject("_principalName = "
                 , _principalName), false) + "," +StringUtil.indent("\n" + StringUtils
             .toStringMemberObject("_userName = "
                 , _userName), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject(
             "_groupFlag = "
             , _groupFlag), false) +
         "\n}";
   }
}
