/*
 * Describes one VVol replication group for the group wizard. It holds a display name, the group
 * id, the VMs in the group as VvolVmInfoData, and three flags: already in protection, selected by
 * the user, or unprotected. The five-argument constructor fills every field and always starts the
 * group unselected. The no-argument constructor leaves references null and flags false, so setters
 * must fill them. toString lists each field on its own line.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

/**
 * VVol Replication Group data object.
 */
public class VvolReplicationGroupData implements DrData {
   /**
    * Display name. The full constructor puts a localized not-found text here when it is given no
    * name.
    */
   private String _groupName;
   private ReplicationGroupId _replicationGroup;
   /**
    * VM infos is a list of {@link VvolVmInfoData} objects.
    */
   private List<VvolVmInfoData> _vmInfos;
   /**
    * Replication group is already in protection.
    */
   private boolean _inProtection;
   /**
    * Is this replication group Selected for creating a group.
    */
   private boolean _selected;
   /**
    * Replication group that is not protected.
    */
   private boolean _unprotected;

   /**
    * Leaves every reference null and every flag false for later setters.
    */
   public VvolReplicationGroupData() {
   }

   public VvolReplicationGroupData(String groupName, ReplicationGroupId replicationGroup,
         List<VvolVmInfoData> vmInfos, boolean inProtection, boolean unprotected) {
      // A null groupName makes this read replicationGroup.deviceGroupId.id to build the localized
      // message. In that case replicationGroup and its deviceGroupId must be non-null, or a
      // NullPointerException is thrown. A non-null name is used as given.
      _groupName = groupName != null ? groupName : GroupL10N.localize("replicationGroup.notFound", replicationGroup.deviceGroupId.id);
      _replicationGroup = replicationGroup;
      // The list is stored by reference, so later changes to the caller's list show through
      // getVmInfos.
      _vmInfos = vmInfos;
      _inProtection = inProtection;
      // Selection always starts off here and changes only through setSelected.
      _selected = false;
      _unprotected = unprotected;
   }

   public String getGroupName() {
      return _groupName;
   }

   public void setGroupName(String groupName) {
      _groupName = groupName;
   }

   public ReplicationGroupId getReplicationGroup() {
      return _replicationGroup;
   }

   public void setReplicationGroup(ReplicationGroupId replicationGroup) {
      _replicationGroup = replicationGroup;
   }

   public List<VvolVmInfoData> getVmInfos() {
      return _vmInfos;
   }

   public void setVmInfos(List<VvolVmInfoData> vmInfos) {
      _vmInfos = vmInfos;
   }

   public boolean isInProtection() {
      return _inProtection;
   }

   public void setInProtection(boolean inProtection) {
      _inProtection = inProtection;
   }

   public boolean isSelected() {
      return _selected;
   }

   public void setSelected(boolean selected) {
      _selected = selected;
   }

   public boolean isUnprotected() {
      return _unprotected;
   }

   public void setUnprotected(boolean unprotected) {
      _unprotected = unprotected;
   }

   @Override
   public String toString() {
      // Prints each of the six fields on its own indented line, separated by commas.
      return "VvolReplicationGroupData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_groupName = ", this._groupName), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_replicationGroup = ", this._replicationGroup), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vmInfos = ", this._vmInfos), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_inProtection = ", this._inProtection), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_selected = ", this._selected), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_unprotected = ", this._unprotected), false)
            + "\n}";
   }
}
