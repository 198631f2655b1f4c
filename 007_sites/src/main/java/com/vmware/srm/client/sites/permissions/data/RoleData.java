/*
 * Describes one role: its numeric id, a system flag, a name, a description stored as info, and an
 * array of privilege strings, with getters, setters and a multi-line toString.
 */
package com.vmware.srm.client.sites.permissions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RoleData implements DrData {

   private int _roleId;
   private boolean _system;
   private String _name;
   private String _info;
   private String[] _privileges;

   /**
    * Leaves the id at 0, system false and all reference fields null.
    */
   public RoleData() {
   }

   /**
    * The description argument is stored in _info and read back by getInfo; the privileges array is
    * kept as the same reference, so later changes by the caller show through getPrivileges.
    */
   public RoleData(int roleId, boolean system, String name, String description,
      String[] privileges) {
      super();
      _roleId = roleId;
      _system = system;
      _name = name;
      _info = description;
      _privileges = privileges;
   }

   public int getRoleId() {
      return _roleId;
   }

   public void setRoleId(int roleId) {
      this._roleId = roleId;
   }

   public boolean isSystem() {
      return _system;
   }

   public void setSystem(boolean system) {
      this._system = system;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public String getInfo() {
      return _info;
   }

   /**
    * Writes _info; the parameter is named after the constructor's description argument.
    */
   public void setInfo(String description) {
      this._info = description;
   }

   public String[] getPrivileges() {
      return _privileges;
   }

   public void setPrivileges(String[] privileges) {
      this._privileges = privileges;
   }

   @Override
   public String toString() {
      // Each of the five members is rendered on its own indented line, and commas separate them.
      return "RoleData {" +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_roleId = "
             , _roleId), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_system = "
             , _system), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = "
             , _name), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_info = "
             , _info), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_privileges = "
             , _privileges), false) +
         "\n}";
   }
}
