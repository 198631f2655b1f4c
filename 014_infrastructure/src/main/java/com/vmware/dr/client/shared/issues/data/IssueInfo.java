/*
 * Carries one issue to the UI as a DrData bean. The full constructor is used where issues are
 * built, as in the certificate checks. The no-argument constructor and the setters serve code that
 * fills the fields one by one. The showEntityName flag is not set by the constructor, so it stays
 * false until setShowEntityName is called.
 */
package com.vmware.dr.client.shared.issues.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Date;

/**
 * One issue shown in an issues list: the entity it concerns, a description, an optional time,
 * its severity, the id of an action that addresses it and the issue type label.
 */
public class IssueInfo implements DrData {
   /**
    * Held as MoRefData, the reference form the UI data uses; null when the issue concerns no
    * entity.
    */
   private MoRefData _entityRef;
   private String _entityName;
   private boolean _showEntityName;
   private String _description;
   /**
    * Null when the issue has no time, as with certificate issues.
    */
   private Date _time;
   private IssueStatus _status;
   /**
    * Null when no action is offered; certificate issues leave it null.
    */
   private String _availableActionId;
   private String _issueType;

   public IssueInfo() {
   }

   public IssueInfo(ManagedObjectReference entityRef, String entityName, String description,
         Date time, IssueStatus status, String availableActionId, String issueType) {
      // A null reference stays null instead of being passed to the MoRefData constructor.
      _entityRef = entityRef == null ? null : new MoRefData(entityRef);
      _entityName = entityName;
      _description = description;
      _time = time;
      _status = status;
      _availableActionId = availableActionId;
      _issueType = issueType;
   }

   public MoRefData getEntityRef() {
      return _entityRef;
   }

   public void setEntityRef(MoRefData entityRef) {
      _entityRef = entityRef;
   }

   public String getEntityName() {
      return _entityName;
   }

   public void setEntityName(String entityName) {
      _entityName = entityName;
   }

   public boolean isShowEntityName() {
      return _showEntityName;
   }

   public void setShowEntityName(boolean showEntityName) {
      _showEntityName = showEntityName;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(String description) {
      _description = description;
   }

   public Date getTime() {
      return _time;
   }

   public void setTime(Date time) {
      _time = time;
   }

   public IssueStatus getStatus() {
      return _status;
   }

   public void setStatus(IssueStatus status) {
      _status = status;
   }

   public String getAvailableActionId() {
      return _availableActionId;
   }

   public void setAvailableActionId(String availableActionId) {
      _availableActionId = availableActionId;
   }

   public String getIssueType() {
      return _issueType;
   }

   public void setIssueType(String issueType) {
      _issueType = issueType;
   }
}
