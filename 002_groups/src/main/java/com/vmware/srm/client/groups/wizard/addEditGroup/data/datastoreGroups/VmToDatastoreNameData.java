/*
 * Pairs a VM reference with the names of the datastores it uses and its DatastoreVmData row;
 * DatastoreGroupData holds lists of these entries. The no-argument constructor leaves fields for
 * setters, while the three-argument one fills all four at once, taking _id from the reference's
 * value.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.util.List;

import static com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject;
import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

public class VmToDatastoreNameData
      implements DrData {
   private MoRefData _vmRef;
   private String _id;
   private List<String> _datastoreNames;
   private DatastoreVmData _vmData;

   public MoRefData getVmRef() {
      return _vmRef;
   }

   public void setVmRef(MoRefData vmRef) {
      this._vmRef = vmRef;
   }

   public String getId() {
      return _id;
   }

   public void setId(String id) {
      this._id = id;
   }

   public List<String> getDatastoreNames() {
      return _datastoreNames;
   }

   public void setDatastoreNames(List<String> datastoreNames) {
      this._datastoreNames = datastoreNames;
   }

   public DatastoreVmData getVmData() {
      return _vmData;
   }

   public void setVmData(DatastoreVmData vmData) {
      this._vmData = vmData;
   }

   public VmToDatastoreNameData(){
   }

   /**
    * vmRef must be non-null, since its value is read at once and a null reference throws
    * NullPointerException.
    */
   public VmToDatastoreNameData(MoRefData vmRef, List<String> datastoreNames, DatastoreVmData spec) {
      this._vmRef = vmRef;
      // _id is copied once here; a later setVmRef does not update it, so the two fields can drift
      // apart.
      this._id = vmRef.getValue();
      this._datastoreNames = datastoreNames;
      this._vmData = spec;
   }

   @Override
   public String toString() {
      // Prints fields in alphabetical order, nesting the VM row's own output.
      return "VmToDatastoreNameData {" +
               indent("\n" +
                        toStringMemberObject("_datastoreNames = ", this._datastoreNames), false) + "," +
               indent("\n" +
                        toStringMemberObject("_id = ", this._id), false) + "," +
               indent("\n" +
                        toStringMemberObject("_vmData = ", this._vmData), false) + "," +
               indent("\n" +
                        toStringMemberObject("_vmRef = ", this._vmRef), false) +
               "\n}";
   }
}
