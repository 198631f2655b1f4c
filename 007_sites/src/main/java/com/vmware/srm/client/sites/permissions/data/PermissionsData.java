/*
 * Holds one permission row for an entity: the principal and whether it is a group, role name and
 * id, propagation, where the permission is defined, and a MoRefData named fake permission. The
 * all-argument constructor is private, so instances come from the nested Builder, but every field
 * keeps a public setter and built objects stay mutable. The Builder gathers values through chained
 * setters, and build() passes them all in one constructor call.
 */
package com.vmware.srm.client.sites.permissions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class PermissionsData implements DrData {

   private MoRefData _entity;
   private String _principal;
   private boolean _group;
   private String _definedOnText;
   private String _roleName;
   /**
    * A plain int, so a role id never set on the builder arrives here as 0.
    */
   private int _roleId;
   private boolean _propagate;
   private MoRefData _fakePermission;
   private boolean _definedOnThisObject;

   /**
    * The three booleans group, propagate and definedOnThisObject are positional, so swapping any
    * two in build() would still compile but store wrong values.
    */
   private PermissionsData(MoRefData entity, String principal, boolean group,
                           String definedOnText, String roleName, int roleId, MoRefData fakePermission, boolean propagate,
                           boolean definedOnThisObject) {
      // References are stored as given, so the MoRefData objects are shared with the caller, not
      // copied.
      _entity = entity;
      _principal = principal;
      _group = group;
      _definedOnText = definedOnText;
      _roleName = roleName;
      _roleId = roleId;
      _fakePermission = fakePermission;
      _propagate = propagate;
      _definedOnThisObject = definedOnThisObject;
   }

   /**
    * The getter and setter pairs below read and write one field each with no checks, so null is
    * accepted for every reference field.
    */
   public boolean isDefinedOnThisObject() {
      return _definedOnThisObject;
   }

   public void setDefinedOnThisObject(boolean definedOnThisObject) {
      _definedOnThisObject = definedOnThisObject;
   }

   public int getRoleId() {
      return _roleId;
   }

   public void setRoleId(int roleId) {
      this._roleId = roleId;
   }

   public MoRefData getFakePermission() {
      return _fakePermission;
   }

   public void setFakePermission(MoRefData fakePermission) {
      this._fakePermission = fakePermission;
   }

   public String getDefinedOnText() {
      return _definedOnText;
   }

   public void setDefinedOnText(String definedOnText) {
      this._definedOnText = definedOnText;
   }

   public String getRoleName() {
      return _roleName;
   }

   public boolean isPropagate() {
      return _propagate;
   }

   public void setPropagate(boolean propagate) {
      _propagate = propagate;
   }

   public void setRoleName(String roleName) {
      this._roleName = roleName;
   }

   public MoRefData getEntity() {
      return _entity;
   }

   public void setEntity(MoRefData entity) {
      this._entity = entity;
   }

   public String getPrincipal() {
      return _principal;
   }

   public void setPrincipal(String principal) {
      this._principal = principal;
   }

   public boolean isGroup() {
      return _group;
   }

   public void setGroup(boolean isGroup) {
      this._group = isGroup;
   }

   @Override
   public String toString() {
      // Members print in a different order from their declaration, with _definedOnThisObject right
      // after _definedOnText, each on its own indented line.
      return "PermissionsData {" +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_entity = "
             , _entity), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_principal = "
             , _principal), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_group = "
             , _group), false) + "," +StringUtil.indent("\n" + StringUtils
             .toStringMemberObject("_definedOnText = "
                 , _definedOnText), false) + "," +StringUtil.indent("\n" + StringUtils
             .toStringMemberObject("_definedOnThisObject = "
                 , _definedOnThisObject), false) + "," +StringUtil.indent("\n" + StringUtils
             .toStringMemberObject("_roleName = "
                 , _roleName), false) + "," +StringUtil.indent("\n" + StringUtils
             .toStringMemberObject("_roleId = "
                 , _roleId), false) + "," +StringUtil.indent("\n" + StringUtils
             .toStringMemberObject("_propagate = "
                 , _propagate), false) + "," +StringUtil.indent("\n" + StringUtils
             .toStringMemberObject("_fakePermission = "
                 , _fakePermission), false) +
         "\n}";
   }

   /**
    * Mutable, chainable collector for PermissionsData values; each setter returns this same
    * builder, and any field not set keeps its Java default of null, false or 0.
    */
   public static class Builder {

      private MoRefData _entity;
      private String _principal;
      private boolean _group;
      private String _definedOnText;
      private String _roleName;
      private int _roleId;
      private MoRefData _fakePermission;
      private boolean _propagate;
      private boolean _definedOnThisObject;

      public Builder setEntity(MoRefData entity) {
         this._entity = entity;
         return this;
      }

      public Builder setPrincipal(String principal) {
         this._principal = principal;
         return this;
      }

      public Builder setGroup(boolean isGroup) {
         this._group = isGroup;
         return this;
      }

      public Builder setDefinedOnText(String definedOnText) {
         this._definedOnText = definedOnText;
         return this;
      }

      public Builder setRoleName(String roleName) {
         this._roleName = roleName;
         return this;
      }

      public Builder setRoleId(int roleId) {
         this._roleId = roleId;
         return this;
      }

      public Builder setFakePermission(MoRefData fakePermission) {
         this._fakePermission = fakePermission;
         return this;
      }

      public Builder setPropagate(boolean propagate) {
         _propagate = propagate;
         return this;
      }

      public Builder setDefinedOnThisObject(boolean definedOnThisObject) {
         _definedOnThisObject = definedOnThisObject;
         return this;
      }

      /**
       * Creates a new instance on each call from the builder's current values, so one builder can
       * produce several objects, and later setter calls affect only later builds.
       */
      public PermissionsData build() {
         return new PermissionsData(_entity, _principal, _group, _definedOnText, _roleName, _roleId,
             _fakePermission, _propagate, _definedOnThisObject);
      }

   }
}
