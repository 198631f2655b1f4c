/*
 * Describes one member of a datastore group, a datastore or an Rdm according to _type, with its
 * identifiers, display name, status text, configuration issue kind, the name of a conflicting
 * group and capacity figures. Fields are set and read through plain accessors that store
 * references as given. toString prints each field on its own indented line, nesting the capacity
 * object's and enums' own output.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import static com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject;
import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

public class DatastoreGroupEntityData
      implements DrData {
   /**
    * Two identifiers are kept, a plain string here and a managed object reference below; nothing
    * in this class derives one from the other.
    */
   private String _id;
   private MoRefData _moRef;
   private DatastoreGroupEntityType _type;
   private String _name;
   /**
    * Starts null like every reference field, so an unset issue is null rather than
    * ConfigurationIssueType.None and readers should handle both.
    */
   private ConfigurationIssueType _issueType;
   private String _status;
   /**
    * Stored independently of _issueType; nothing here requires it to be set only when the issue
    * kind is Conflict.
    */
   private String _conflictGroupName;
   private DatastoreCapacityData _datastoreCapacity;

   public String getId() {
      return _id;
   }

   public void setId(String id) {
      this._id = id;
   }

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(MoRefData moRef) {
      this._moRef = moRef;
   }

   public DatastoreGroupEntityType getType() {
      return _type;
   }

   public void setType(DatastoreGroupEntityType type) {
      this._type = type;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public ConfigurationIssueType getIssueType() {
      return _issueType;
   }

   public void setIssueType(ConfigurationIssueType issueType) {
      this._issueType = issueType;
   }

   public String getStatus() {
      return _status;
   }

   public void setStatus(String status) {
      this._status = status;
   }

   public String getConflictGroupName() {
      return _conflictGroupName;
   }

   public void setConflictGroupName(String conflictGroupName) {
      this._conflictGroupName = conflictGroupName;
   }

   public DatastoreCapacityData getDatastoreCapacity() {
      return _datastoreCapacity;
   }

   public void setDatastoreCapacity(DatastoreCapacityData datastoreCapacity) {
      this._datastoreCapacity = datastoreCapacity;
   }

   @Override
   public String toString() {
      // Fields print in declaration order, separated by commas with none after the last.
      return "DatastoreGroupEntityData {" +
               indent("\n" +
                        toStringMemberObject("_id = ", this._id), false) + "," +
               indent("\n" +
                        toStringMemberObject("_moRef = ", this._moRef), false) + "," +
               indent("\n" +
                        toStringMemberObject("_type = ", this._type), false) + "," +
               indent("\n" +
                        toStringMemberObject("_name = ", this._name), false) + "," +
               indent("\n" +
                        toStringMemberObject("_issueType = ", this._issueType), false) + "," +
               indent("\n" +
                        toStringMemberObject("_status = ", this._status), false) + "," +
               indent("\n" +
                        toStringMemberObject("_conflictGroupName = ", this._conflictGroupName), false) + "," +
               indent("\n" +
                        toStringMemberObject("_datastoreCapacity = ", this._datastoreCapacity), false) +
               "\n}";
   }
}
