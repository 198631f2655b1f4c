/*
 * Request payload for ReconfigureDatastoreGroupsDataHandler: the protection group to change, the
 * datastore groups the user selected, and whether they are added or removed. Plain getters and
 * setters carry no logic.
 */
package com.vmware.srm.client.groups.datastores.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreGroupData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class ReconfigureDatastoresSpec implements DrData {
   private MoRefData _groupRef;
   /**
    * For Add, these groups' datastores are appended to the group's current list. For Remove, they
    * are taken out of it, and their VM entries become the VMs to unprotect.
    */
   private List<DatastoreGroupData> _datastoreGroups;
   /**
    * Must be set; the handler switches on it directly.
    */
   private ReconfigureType _reconfigureType;

   public MoRefData getGroupRef() {
      return _groupRef;
   }

   public void setGroupRef(MoRefData groupRef) {
      this._groupRef = groupRef;
   }

   public List<DatastoreGroupData> getDatastoreGroups() {
      return _datastoreGroups;
   }

   public void setDatastoreGroups(List<DatastoreGroupData> datastoreGroups) {
      this._datastoreGroups = datastoreGroups;
   }

   public ReconfigureType getReconfigureType() {
      return _reconfigureType;
   }

   public void setReconfigureType(ReconfigureType reconfigureType) {
      this._reconfigureType = reconfigureType;
   }

   @Override
   public String toString() {
      // Each member is printed on its own indented line inside braces.
      return "ReconfigureDatastoresSpec {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_groupRef = ", _groupRef), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_datastoreGroups = ", _datastoreGroups), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_reconfigureType = ", _reconfigureType), false)
            + "\n}";
   }
}
