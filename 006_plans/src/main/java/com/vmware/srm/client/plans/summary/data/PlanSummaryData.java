/*
 * Data carrier for a recovery plan's summary: name, description, protected and recovery site
 * names, plan status info and replication error and warning counts. It offers two text forms, a
 * multi-line toString that lists every field and a one-line toShortString. Both print "N/A" for a
 * null status info or replication status instead of dereferencing it.
 */
package com.vmware.srm.client.plans.summary.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.data.BasePlanStatusInfo;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class PlanSummaryData implements DrData {

   private String              _name;
   private String              _description;
   private String              _protectedSiteName;
   private String              _recoverySiteName;
   private BasePlanStatusInfo  _statusInfo;
   private ReplicationStatusResult _replicationStatus;

   /**
    * Mutable counters that start at zero; the holder is set as a whole through
    * setReplicationStatus and stays null until then.
    */
   public static final class ReplicationStatusResult {
      public int errorsCount = 0;
      public int warningsCount = 0;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(String description) {
      this._description = description;
   }

   /**
    * The site accessors read and write the site name fields, although their names omit "Name".
    */
   public String getProtectedSite() {
      return _protectedSiteName;
   }

   public void setProtectedSite(String protectedSite) {
      this._protectedSiteName = protectedSite;
   }

   public String getRecoverySite() {
      return _recoverySiteName;
   }

   public void setRecoverySite(String recoverySite) {
      this._recoverySiteName = recoverySite;
   }

   public BasePlanStatusInfo getStatusInfo() {
      return _statusInfo;
   }

   public void setStatusInfo(BasePlanStatusInfo statusData) {
      this._statusInfo = statusData;
   }

   public void setReplicationStatus(ReplicationStatusResult _replicationStatus) {
      this._replicationStatus = _replicationStatus;
   }

   public ReplicationStatusResult getReplicationStatus() {
      return _replicationStatus;
   }

   @Override
   public String toString() {
      // Each field goes on its own indented line. The replication counts are cast to Object so the
      // conditional can yield either the int value or the "N/A" text.
      return  "PlanSummaryData {" +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject("_name = ", _name), false) + "," +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject("_description = ", _description), false) + "," +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject("_protectedSiteName = ", _protectedSiteName), false) + "," +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject("_recoverySiteName = ", _recoverySiteName), false) + "," +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject("_statusInfo = ", _statusInfo), false) + "," +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject(
                        "_replicationStatus.errorsCount = ",
                        _replicationStatus != null ? (Object) _replicationStatus.errorsCount : "N/A"), false) + "," +
                  StringUtil.indent("\n" +
                     StringUtils.toStringMemberObject(
                        "_replicationStatus.warningsCount = ",
                        _replicationStatus != null ? (Object) _replicationStatus.warningsCount : "N/A"), false) +
            "\n}";
   }

   /**
    * Leaves out the description, recovery site and replication counts; recovery state and plan
    * status come from _statusInfo when it is set.
    */
   public String toShortString() {
      return String.format(
            "PlanSummaryData: name - %s, protected site - %s, recovery state - %s, plan status - %s.",
            _name, _protectedSiteName, _statusInfo != null ? _statusInfo.getRecoveryState() : "N/A",
            _statusInfo != null ? _statusInfo.getPlanStatus() : "N/A");
   }
}
