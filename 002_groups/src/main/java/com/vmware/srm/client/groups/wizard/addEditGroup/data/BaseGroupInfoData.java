/*
 * A mutable DrData bean describing the two sites of a group. For each of the local and remote
 * sides it holds a display name, a MoRefData site reference, the HmsProxy server info and an issue
 * string. Each field is read and written only through its plain accessor, nothing is validated,
 * and every field starts as null. EditGroupInfoData extends this class and prints this class's
 * toString nested under its own fields.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.hbrProvider.HmsProxy;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class BaseGroupInfoData implements DrData {

   /**
    * Local and remote values are kept in parallel pairs, and a setter on one side leaves the other
    * side untouched.
    */
   private String _localSiteName;
   private String _remoteSiteName;

   private MoRefData _localSite;
   private MoRefData _remoteSite;

   /**
    * Server info from HmsProxy for each side, stored as the same reference the setter receives.
    */
   private HmsProxy.HmsServerInfo _localHmsInfo;
   private HmsProxy.HmsServerInfo _remoteHmsInfo;

   /**
    * Issue text per side, held independently of the matching HmsServerInfo; nothing here ties one
    * to the other.
    */
   private String _localHmsIssue;
   private String _remoteHmsIssue;

   public String getLocalSiteName() {
      return _localSiteName;
   }

   public void setLocalSiteName(String _localSiteName) {
      this._localSiteName = _localSiteName;
   }

   public String getRemoteSiteName() {
      return _remoteSiteName;
   }

   public void setRemoteSiteName(String _remoteSiteName) {
      this._remoteSiteName = _remoteSiteName;
   }

   public MoRefData getLocalSite() {
      return _localSite;
   }

   public void setLocalSite(MoRefData _localSite) {
      this._localSite = _localSite;
   }

   public MoRefData getRemoteSite() {
      return _remoteSite;
   }

   public void setRemoteSite(MoRefData _remoteSite) {
      this._remoteSite = _remoteSite;
   }

   public HmsProxy.HmsServerInfo getLocalHmsInfo() {
      return _localHmsInfo;
   }

   public void setLocalHmsInfo(HmsProxy.HmsServerInfo _localHmsInfo) {
      this._localHmsInfo = _localHmsInfo;
   }

   public HmsProxy.HmsServerInfo getRemoteHmsInfo() {
      return _remoteHmsInfo;
   }

   public void setRemoteHmsInfo(HmsProxy.HmsServerInfo _remoteHmsInfo) {
      this._remoteHmsInfo = _remoteHmsInfo;
   }

   public String getLocalHmsIssue() {
      return _localHmsIssue;
   }

   public void setLocalHmsIssue(String _localHmsIssue) {
      this._localHmsIssue = _localHmsIssue;
   }

   public String getRemoteHmsIssue() {
      return _remoteHmsIssue;
   }

   public void setRemoteHmsIssue(String _remoteHmsIssue) {
      this._remoteHmsIssue = _remoteHmsIssue;
   }

   /** Returns a string representation of the object */
   @Override
   public String toString() {
      // Builds a multi-line dump. Each field goes on its own line through
      // StringUtils.toStringMemberObject, is passed to StringUtil.indent with false, and is
      // followed by a comma except the last. The closing brace sits on a final line, and field
      // order follows the declarations, local before remote.
      return "BaseGroupInfoData {"
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localSiteName = ", _localSiteName), false)
                 + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteSiteName = ", _remoteSiteName), false)
                 + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localSite = ", _localSite), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteSite = ", _remoteSite), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localHmsInfo = ", _localHmsInfo), false)
                 + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteHmsInfo = ", _remoteHmsInfo), false)
                 + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localHmsIssue = ", _localHmsIssue), false)
                 + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteHmsIssue = ", _remoteHmsIssue), false)
                 + "\n" + "}";
   }

}
