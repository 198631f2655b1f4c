/*
 * Describes one permission to remove: the entity, the principal, whether that principal is a
 * group, and a local flag, with getters, setters and a multi-line toString.
 */
package com.vmware.srm.client.sites.permissions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RemovePermissionData implements DrData {

   private boolean _local;
   private MoRefData _entity;
   private String _principal;
   private boolean _group;

   /**
    * Leaves local and group false and entity and principal null until the setters fill them.
    */
   public RemovePermissionData() {
      super();
   }

   /**
    * Arguments are positional, and local and group are both boolean, so swapping them still
    * compiles but reverses their meaning; references are stored without copying.
    */
   public RemovePermissionData(boolean local, MoRefData entity, String principal, boolean group) {
      this._local = local;
      this._entity = entity;
      this._principal = principal;
      this._group = group;
   }

   public boolean isLocal() {
      return _local;
   }

   public void setLocal(boolean local) {
      this._local = local;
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

   public void setGroup(boolean group) {
      this._group = group;
   }

   @Override
   public String toString() {
      // Prints local first, matching field order, with each member on its own indented line.
      return "RemovePermissionData {" +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_local = "
             , _local), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_entity = "
             , _entity), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_principal = "
             , _principal), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_group = "
             , _group), false) +
         "\n}";
   }
}
