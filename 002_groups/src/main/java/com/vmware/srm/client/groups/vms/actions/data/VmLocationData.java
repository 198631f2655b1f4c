/*
 * Describes where a VM and its placeholder live, mostly as plain strings. It holds a name and
 * protected site, the production VM path with a friendly form, and the recovery site with the
 * placeholder path, its friendly form and a MoRefData for the placeholder VM. Every field starts
 * null and is set through setters that store the value as given. ProtectionSettings creates one
 * empty instance by default and exposes it through getLocation.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

public class VmLocationData implements DrData {

   // The name information.
   private String _name;
   /**
    * The protected and recovery site strings are stored independently; nothing here checks that
    * they differ or that either is set.
    */
   private String _protectedSite;

   // The production VM information.
   private String _productionVmPath;
   /**
    * Kept beside the raw path as a separate value; this class never derives one from the other.
    */
   private String _friendlyProductionVmPath;

   // The placeholder data information.
   private String _recoverySite;
   private String _placeholderVmPath;
   /**
    * As on the production side, the friendly placeholder path is set separately and is not
    * computed from _placeholderVmPath.
    */
   private String _friendlyPlaceholderVmPath;
   /**
    * The only non-string field, holding the placeholder VM as a MoRefData; it is set separately
    * from the placeholder path strings.
    */
   private MoRefData _placeholderVm;

   /** Getters and Setters **/
   public String getName() {
      return _name;
   }

   /**
    * Like every setter here, accepts null and stores the value with no trimming or checks.
    */
   public void setName(String name) {
      this._name = name;
   }

   public String getProtectedSite() {
      return _protectedSite;
   }

   public void setProtectedSite(String protectedSite) {
      this._protectedSite = protectedSite;
   }

   public String getProductionVmPath() {
      return _productionVmPath;
   }

   public void setProductionVmPath(String productionVmPath) {
      this._productionVmPath = productionVmPath;
   }

   public String getFriendlyProductionVmPath() {
      return _friendlyProductionVmPath;
   }

   public void setFriendlyProductionVmPath(String friendlyProductionVmPath) {
      this._friendlyProductionVmPath = friendlyProductionVmPath;
   }

   public String getRecoverySite() {
      return _recoverySite;
   }

   public void setRecoverySite(String recoverySite) {
      this._recoverySite = recoverySite;
   }

   public String getPlaceholderVmPath() {
      return _placeholderVmPath;
   }

   public void setPlaceholderVmPath(String placeholderVmPath) {
      this._placeholderVmPath = placeholderVmPath;
   }

   public String getFriendlyPlaceholderVmPath() {
      return _friendlyPlaceholderVmPath;
   }

   public void setFriendlyPlaceholderVmPath(String friendlyPlaceholderVmPath) {
      this._friendlyPlaceholderVmPath = friendlyPlaceholderVmPath;
   }

   public MoRefData getPlaceholderVm() {
      return _placeholderVm;
   }

   public void setPlaceholderVm(MoRefData placeholderVm) {
      this._placeholderVm = placeholderVm;
   }


   /**
    * Lists all eight fields in declaration order, one labelled line each via toStringMemberObject
    * and indent, joined by commas and closed by a brace on its own line.
    */
   @Override
   public String toString() {
      return
         "VmLocationData {" +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_name = ", _name), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_protectedSite = ", _protectedSite), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_productionVmPath = ", _productionVmPath), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_friendlyProductionVmPath = ", _friendlyProductionVmPath), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_recoverySite = ", _recoverySite), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_placeholderVmPath = ", _placeholderVmPath), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_friendlyPlaceholderVmPath = ", _friendlyPlaceholderVmPath), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_placeholderVm = ", _placeholderVm), false) +
            "\n}";
   }
}
