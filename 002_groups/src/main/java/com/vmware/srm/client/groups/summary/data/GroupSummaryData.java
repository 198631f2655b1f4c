/*
 * Holds the display summary of one protection group as a plain mutable bean: name, description,
 * replication type, the two site names, a status with a separate label, and a VM total. Callers
 * fill it through the setters and read it back through the getters. Nothing is validated or
 * derived, so unset fields stay null. The two subclasses in this package add their own counters
 * and nest this toString inside theirs.
 */
package com.vmware.srm.client.groups.summary.data;

import com.vmware.dr.client.shared.data.groups.GroupStatus;
import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class GroupSummaryData implements DrData {

   private String _name;

   private String _description;

   /**
    * Reached through getType and setType rather than a replicationType pair, so bean-style
    * property access sees it under the name type.
    */
   private ReplicationType _replicationType;

   private String _protectedSite;

   private String _recoverySite;

   private GroupStatus _status;

   /**
    * Kept independently of _status, and setting one never touches the other, so a caller that
    * changes the status must set the label as well.
    */
   private String _statusLabel;

   /**
    * Kept as a String, not a number, so the caller's text comes back unchanged and nothing is
    * parsed or counted here.
    */
   private String _totalVms;

   public String getName() {
      return _name;
   }

   public void setName(final String name) {
      _name = name;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(final String description) {
      _description = description;
   }

   public ReplicationType getType() {
      return _replicationType;
   }

   public void setType(final ReplicationType type) {
      _replicationType = type;
   }

   public String getProtectedSite() {
      return _protectedSite;
   }

   public void setProtectedSite(final String protectedSite) {
      _protectedSite = protectedSite;
   }

   public String getRecoverySite() {
      return _recoverySite;
   }

   public void setRecoverySite(final String recoverySite) {
      _recoverySite = recoverySite;
   }

   public GroupStatus getStatus() {
      return _status;
   }

   public void setStatus(final GroupStatus status) {
      _status = status;
   }

   public String getStatusLabel() {
      return _statusLabel;
   }

   public void setStatusLabel(final String statusLabel) {
      _statusLabel = statusLabel;
   }

   public String getTotalVms() {
      return _totalVms;
   }

   public void setTotalVms(final String totalVms) {
      _totalVms = totalVms;
   }

   @Override
   public String toString() {
      // Each field is rendered with its label by toStringMemberObject, prefixed with a newline,
      // passed through StringUtil.indent and joined with commas inside the braces; a new field
      // needs one more such segment.
      return "GroupSummaryData {" + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false)
            + "," + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_description = ", _description), false)
            + "," + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_replicationType = ", _replicationType),
                  false)
            + "," + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_protectedSite = ", _protectedSite),
                  false)
            + "," + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_recoverySite = ", _recoverySite),
                  false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_status = ", _status),
                  false)
            + "," + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_statusLabel = ", _statusLabel), false)
            + "," + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_totalVms = ", _totalVms), false)
            + "\n}";
   }
}
