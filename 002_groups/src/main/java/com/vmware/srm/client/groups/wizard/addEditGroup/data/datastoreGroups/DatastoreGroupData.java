/*
 * Describes one datastore group: its identifier, owning array, member datastores, child entities
 * and two lists pairing VMs with datastore names, plus selection and protection flags and a
 * combined status. Every field is set and read through plain accessors that store and return
 * references exactly as given, so a list passed to a setter is the same object the getter later
 * returns, and changes made through either are shared. toString prints each field on its own
 * indented line for logging, nesting the output of child objects.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.util.List;

import static com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject;
import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

public class DatastoreGroupData
      implements DrData {
   private MoRefData _id;
   private boolean _inProtection;
   private boolean _selected;
   /**
    * _combinedStatus and _hasCombinedIssue are separate fields; nothing here keeps them consistent
    * with each other or with the statuses of the child entities.
    */
   private String _combinedStatus;
   private boolean _hasCombinedIssue;
   private MoRefData _array;
   /**
    * List fields stay null until set, so readers must handle null as well as an empty list.
    */
   private List<MoRefData> _datastores;
   /**
    * Each child carries its own type, issue kind, status and capacity, independent of the
    * group-level flags.
    */
   private List<DatastoreGroupEntityData> _children;
   /**
    * Both VM lists hold the same entry type and are filled and read separately; nothing in this
    * class ties one to the other.
    */
   private List<VmToDatastoreNameData> _vmIdsToDatastoreName;
   private List<VmToDatastoreNameData> _vmToAddIdsToDatastoreName;

   public MoRefData getId() {
      return _id;
   }

   public void setId(MoRefData id) {
      this._id = id;
   }

   public boolean isInProtection() {
      return _inProtection;
   }

   public void setInProtection(boolean inProtection) {
      this._inProtection = inProtection;
   }

   public boolean isSelected() {
      return _selected;
   }

   public void setSelected(boolean selected) {
      this._selected = selected;
   }

   public MoRefData getArray() {
      return _array;
   }

   public void setArray(MoRefData array) {
      this._array = array;
   }

   public List<MoRefData> getDatastores() {
      return _datastores;
   }

   public void setDatastores(List<MoRefData> datastores) {
      this._datastores = datastores;
   }

   public List<DatastoreGroupEntityData> getChildren() {
      return _children;
   }

   public void setChildren(List<DatastoreGroupEntityData> children) {
      this._children = children;
   }

   public List<VmToDatastoreNameData> getVmIdsToDatastoreName() {
      return _vmIdsToDatastoreName;
   }

   public void setVmIdsToDatastoreName(List<VmToDatastoreNameData> vmIdsToDatastoreName) {
      this._vmIdsToDatastoreName = vmIdsToDatastoreName;
   }

   public List<VmToDatastoreNameData> getVmToAddIdsToDatastoreName() {
      return _vmToAddIdsToDatastoreName;
   }

   public void setVmToAddIdsToDatastoreName(List<VmToDatastoreNameData> vmToAddIdsToDatastoreName) {
      this._vmToAddIdsToDatastoreName = vmToAddIdsToDatastoreName;
   }

   public String getCombinedStatus() {
      return _combinedStatus;
   }

   public void setCombinedStatus(String combinedStatus) {
      this._combinedStatus = combinedStatus;
   }

   /**
    * Uses the get prefix rather than is, unlike the other boolean accessors, so bean-style tools
    * see the property as hasCombinedIssue.
    */
   public boolean getHasCombinedIssue() {
      return _hasCombinedIssue;
   }

   public void setHasCombinedIssue(boolean hasCombinedIssue) {
      this._hasCombinedIssue = hasCombinedIssue;
   }

   @Override
   public String toString() {
      // Fields print in an order different from their declaration, with commas between entries and
      // none after the last.
      return "DatastoreGroupData {" +
               indent("\n" +
                        toStringMemberObject("_array = ", this._array), false) + "," +
               indent("\n" +
                        toStringMemberObject("_children = ", this._children), false) + "," +
               indent("\n" +
                        toStringMemberObject("_datastores = ", this._datastores), false) + "," +
               indent("\n" +
                        toStringMemberObject("_id = ", this._id), false) + "," +
               indent("\n" +
                        toStringMemberObject("_inProtection = ", this._inProtection), false) + "," +
               indent("\n" +
                        toStringMemberObject("_selected = ", this._selected), false) + "," +
               indent("\n" +
                        toStringMemberObject("_combinedStatus = ", this._combinedStatus), false) + "," +
               indent("\n" +
                        toStringMemberObject("_setHasCombinedIssue = ", this._hasCombinedIssue), false) + "," +
               indent("\n" +
                        toStringMemberObject("_vmIdsToDatastoreName = ", this._vmIdsToDatastoreName), false) + "," +
               indent("\n" +
                        toStringMemberObject("_vmToAddIdsToDatastoreName = ", this._vmToAddIdsToDatastoreName), false) +
               "\n}";
   }
}
