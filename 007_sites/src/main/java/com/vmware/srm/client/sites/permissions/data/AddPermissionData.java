/*
 * Carries the input for adding permissions: the target entity as a MoRefData, the Permission array
 * to apply and a local flag, with plain getters and setters and a multi-line toString.
 */
package com.vmware.srm.client.sites.permissions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.Permission;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class AddPermissionData implements DrData {

   private MoRefData _entity;
   private Permission[] _privilege;
   private boolean _local;

   public MoRefData getEntity() {
      return _entity;
   }

   public void setEntity(MoRefData entity) {
      this._entity = entity;
   }

   public Permission[] getPrivilege() {
      return _privilege;
   }

   public void setPrivilege(Permission[] privilege) {
      this._privilege = privilege;
   }

   public boolean isLocal() {
      return _local;
   }

   public void setLocal(boolean local) {
      this._local = local;
   }

   @Override
   public String toString() {
      // Each member is rendered by StringUtils.toStringMemberObject on its own new line and
      // indented by StringUtil.indent, and the members are joined with commas inside braces.
      return "AddPermissionData {" +
         StringUtil.indent("\n" + StringUtils.toStringMemberObject("_entity = "
             , _entity), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_privilege = "
             , _privilege), false) + "," +StringUtil.indent("\n" + StringUtils.toStringMemberObject("_local = "
             , _local), false) +
         "\n}";
   }
}
