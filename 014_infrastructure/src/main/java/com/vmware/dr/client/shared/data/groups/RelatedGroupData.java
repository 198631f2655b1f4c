/*
 * Describes a protection group related to a site or plan. It holds status, recovery status and
 * replication type, each paired with a display label, plus the names of the protected and recovery
 * sites and a reference to the protected site.
 */
package com.vmware.dr.client.shared.data.groups;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;

/**
 * Protection group listed as related to a site or plan, with its status and site names.
 */
public class RelatedGroupData extends GroupData {
   private GroupStatus _status;
   /**
    * Each label is set independently of its enum value; nothing here keeps a label in step with
    * its value, so callers set both.
    */
   private String _statusLabel;
   private RecoveryStatus _recoveryStatus;
   private String _recoveryStatusLabel;
   private ReplicationType _replicationType;
   private String _replicationTypeLabel;
   /**
    * Site names are plain text; only the protected site also carries a reference, held in
    * _protectedSiteRef.
    */
   private String _protectedSiteName;
   private String _recoverySiteName;
   private MoRefData _protectedSiteRef;

   public GroupStatus getStatus() {
      return _status;
   }

   public void setStatus(GroupStatus status) {
      _status = status;
   }

   public String getStatusLabel() {
      return _statusLabel;
   }

   public void setStatusLabel(String statusLabel) {
      _statusLabel = statusLabel;
   }

   public RecoveryStatus getRecoveryStatus() {
      return _recoveryStatus;
   }

   public void setRecoveryStatus(RecoveryStatus recoveryStatus) {
      _recoveryStatus = recoveryStatus;
   }

   public String getRecoveryStatusLabel() {
      return _recoveryStatusLabel;
   }

   public void setRecoveryStatusLabel(String recoveryStatusLabel) {
      _recoveryStatusLabel = recoveryStatusLabel;
   }

   public ReplicationType getReplicationType() {
      return _replicationType;
   }

   public void setReplicationType(ReplicationType replicationType) {
      _replicationType = replicationType;
   }

   public String getReplicationTypeLabel() {
      return _replicationTypeLabel;
   }

   public void setReplicationTypeLabel(String replicationTypeLabel) {
      _replicationTypeLabel = replicationTypeLabel;
   }

   public String getProtectedSiteName() {
      return _protectedSiteName;
   }

   public void setProtectedSiteName(String protectedSiteName) {
      _protectedSiteName = protectedSiteName;
   }

   public String getRecoverySiteName() {
      return _recoverySiteName;
   }

   public void setRecoverySiteName(String recoverySiteName) {
      _recoverySiteName = recoverySiteName;
   }

   public MoRefData getProtectedSiteRef() {
      return _protectedSiteRef;
   }

   /**
    * Stores the reference as given, with no check against _protectedSiteName.
    */
   public void setProtectedSiteRef(MoRefData protectedSiteRef) {
      _protectedSiteRef = protectedSiteRef;
   }
}
