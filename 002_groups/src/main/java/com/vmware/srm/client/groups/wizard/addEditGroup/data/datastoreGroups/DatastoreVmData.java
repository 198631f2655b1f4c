/*
 * Holds one VM row: identity, name, template flag, protection state, a datastore names string, and
 * a localized status text with an issues flag. The no-argument constructor leaves everything to
 * setters; the three-argument one derives _status and _hasIssues from the given faults, assignment
 * flag and protection state, turning each recognized fault into a localized message. toString
 * prints the fields in alphabetical order for logging.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups;

import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.storageProvider.fault.VmDatastoreMissingProtection;
import com.vmware.vim.binding.dr.storageProvider.fault.VmDatastoreNotReplicated;
import com.vmware.vim.binding.dr.storageProvider.fault.VmDatastoreProtectionConflict;
import com.vmware.vim.binding.dr.storageProvider.fault.VmHomeDatastoreNotReplicated;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.ArrayList;
import java.util.List;

import static com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject;
import static com.vmware.vim.vmomi.core.util.StringUtil.indent;

public class DatastoreVmData
      implements DrData {
   private String _id;
   private String _name;
   private boolean _template;
   private String _status;
   private DatastoreVmProtectionStatus _protectionStatus;
   /**
    * A single string, unlike the name list in VmToDatastoreNameData; its format is whatever the
    * setter's caller supplies.
    */
   private String _datastores;
   /**
    * Only the fault-driven branch of the three-argument constructor sets this to true.
    */
   private boolean _hasIssues = false;

   public String getId() {
      return _id;
   }

   public void setId(String id) {
      this._id = id;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public boolean isTemplate() {
      return _template;
   }

   public void setTemplate(boolean template) {
      this._template = template;
   }

   public String getStatus() {
      return _status;
   }

   public void setStatus(String status) {
      this._status = status;
   }

   public DatastoreVmProtectionStatus getProtectionStatus() {
      return _protectionStatus;
   }

   public void setProtectionStatus(DatastoreVmProtectionStatus protectionStatus) {
      this._protectionStatus = protectionStatus;
   }

   public String getDatastores() {
      return _datastores;
   }

   public void setDatastores(String datastores) {
      this._datastores = datastores;
   }

   public boolean isHasIssues() {
      return _hasIssues;
   }

   public void setHasIssues(boolean hasIssues) {
      this._hasIssues = hasIssues;
   }

   /**
    * Leaves every field at its default: _hasIssues false and all references null.
    */
   public DatastoreVmData() {
   }

   public DatastoreVmData(List<MethodFault> faults, boolean isAssigned,
                          DatastoreVmProtectionStatus protectionStatus) {
      this._protectionStatus = protectionStatus;

      // Looked up before any branch because it serves both as the early-return status and as the
      // fallback when no later case applies.
      String willBeAdded = GroupL10N.localize("groups.addEditWizard.vmStatus.willBeAdded");
      // Unassigned VMs and NotProtected ones return here whatever faults they have, so those
      // faults are never examined and _hasIssues stays false.
      if (!isAssigned || DatastoreVmProtectionStatus.NotProtected == protectionStatus) {
         this._status = willBeAdded;
         return;
      }

      String status = willBeAdded;
      // Any non-null fault list marks issues, even an empty one, which joins to an empty status
      // string.
      if (faults != null) {
         _hasIssues = true;
         List<String> issues = new ArrayList<>();
         // Each fault is matched against four known types in order, and a fault of any other type
         // adds no message. Example: a missing-protection fault on ds1 and a conflict fault on ds2
         // give two localized messages, each carrying its datastore name, joined as "first,
         // second".
         for (MethodFault issue : faults) {
            if (issue instanceof VmDatastoreMissingProtection) {
               issues.add(GroupL10N.localize("groups.addEditWizard.vmStatus.datastoreMissingProtection",
                     ((VmDatastoreMissingProtection) issue).getDsName()));
            } else if (issue instanceof VmDatastoreProtectionConflict) {
               issues.add(GroupL10N.localize("groups.addEditWizard.vmStatus.vmDatastoreProtectionConflict",
                     ((VmDatastoreProtectionConflict) issue).getDsName()));
            } else if (issue instanceof VmDatastoreNotReplicated) {
               issues.add(GroupL10N.localize("groups.addEditWizard.vmStatus.vmDatastoreNotReplicated",
                     ((VmDatastoreNotReplicated) issue).getDsName()));
            } else if (issue instanceof VmHomeDatastoreNotReplicated) {
               issues.add(GroupL10N.localize("groups.addEditWizard.vmStatus.vmHomeDatastoreNotReplicated"));
            }
         }
         status = String.join(", ", issues);
      } else if (protectionStatus != DatastoreVmProtectionStatus.NotProtected
            && protectionStatus != DatastoreVmProtectionStatus.NotReplicated) {
         status = GroupL10N.localize("groups.addEditWizard.vmStatus.inProtection");

      }
      this._status = status;
   }

   @Override
   public String toString() {
      return "DatastoreVmData {" +
               indent("\n" +
                        toStringMemberObject("_datastores = ", this._datastores), false) + "," +
               indent("\n" +
                        toStringMemberObject("_hasIssues = ", this._hasIssues), false) + "," +
               indent("\n" +
                        toStringMemberObject("_id = ", this._id), false) + "," +
               indent("\n" +
                        toStringMemberObject("_name = ", this._name), false) + "," +
               indent("\n" +
                        toStringMemberObject("_protectionStatus = ",
                              this._protectionStatus), false) + "," +
               indent("\n" +
                        toStringMemberObject("_status = ", this._status), false) + "," +
               indent("\n" +
                        toStringMemberObject("_template = ", this._template), false) +
               "\n}";
   }
}
