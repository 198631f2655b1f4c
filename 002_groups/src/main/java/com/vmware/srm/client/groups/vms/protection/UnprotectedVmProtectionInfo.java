/*
 * Holds the row data for a VM that is not yet protected. The VM reference and status provider are
 * required, while the display name, template flag and replication groups may be absent. The name
 * and status are worked out on each call: the name falls back to a localized placeholder and the
 * status comes from the provider. Every placement getter (folder, folder tree, pool, host,
 * networks) returns null, every name getter returns an empty string, and the network type is
 * Unknown.
 */
package com.vmware.srm.client.groups.vms.protection;

import com.vmware.dr.client.shared.data.FolderTreeData;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.vms.protectionstatus.ProtectionStatusProvider;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.StringUtils;

public class UnprotectedVmProtectionInfo implements VmProtectionInfo {

   /**
    * This is a localization key passed to GroupL10N.localize when the name is null or empty, not
    * the text shown to the user.
    */
   private static final String NOT_FOUND = "nameNotFound";

   private final ManagedObjectReference _vmMoref;
   private final String _name;
   private final Boolean _isTemplate;
   private final ProtectionStatusProvider _statusProvider;
   /**
    * Stored as the caller's array reference and may be null; getReplicationGroups in the interface
    * turns a null or empty array into a null string.
    */
   private final ReplicationGroupInfo[] _replicationGroups;

   public UnprotectedVmProtectionInfo(
         ManagedObjectReference vmMoref,
         String name,
         Boolean isTemplate,
         ProtectionStatusProvider statusProvider,
         ReplicationGroupInfo[] replicationGroups) {
      // Only the reference and the status provider are checked. The name, template flag and
      // replication groups may be null because their getters accept that.
      if (vmMoref == null) {
         throw new IllegalArgumentException("vmMoref");
      }
      if (statusProvider == null) {
         throw new IllegalArgumentException("statusProvider");
      }
      _vmMoref = vmMoref;
      _name = name;
      _isTemplate = isTemplate;
      _statusProvider = statusProvider;
      _replicationGroups = replicationGroups;
   }

   @Override
   public MoRefData getVm() {
      // Each call builds a new MoRefData from the same reference, and getVmRef below does the
      // same.
      return new MoRefData(_vmMoref);
   }

   @Override
   public MoRefData getVmRef() {
      return new MoRefData(_vmMoref);
   }

   @Override
   public String getName() {
      // StringUtils.isEmpty is true for both null and "", so either shows the localized not-found
      // text. Any other name has its escaped vim entity special characters unescaped before
      // display.
      if (StringUtils.isEmpty(_name)) {
         return GroupL10N.localize(NOT_FOUND);
      }

      return MixedUtil.unescapeVimEntityNameSpecialChars(_name);
   }

   @Override
   public boolean isTemplate() {
      // The boxed flag can be null. Null counts as "not a template", which also avoids a
      // NullPointerException from unboxing on the return below.
      if (_isTemplate == null) {
         return false;
      }
      return _isTemplate;
   }

   @Override
   public ProtectionStatusProvider getStatusProvider() {
      return _statusProvider;
   }

   @Override
   public String getLocalizedStatus() {
      // Goes through getStatusProvider rather than the field, so a subclass that overrides the
      // getter changes the status text too.
      return getStatusProvider().getLocalizedStatus();
   }

   @Override
   public ManagedObjectReference getFolder() {
      // An unprotected VM has no placement data here, so callers must expect null from these
      // reference getters.
      return null;
   }

   @Override
   public FolderTreeData[] getFolderTree() {
      return null;
   }

   @Override
   public ManagedObjectReference getResourcePool() {
      return null;
   }

   @Override
   public ManagedObjectReference getHost() {
      return null;
   }

   @Override
   public ManagedObjectReference[] getNetworks() {
      return null;
   }

   @Override
   public NetworkType getNetworkType () {
      return NetworkType.Unknown;
   }

   /**
    * The display-name getters return an empty string rather than null, so the row shows a blank
    * cell.
    */
   @Override
   public String getFolderName() {
      return "";
   }

   @Override
   public String getResourcePoolName() {
      return "";
   }

   @Override
   public String getHostName() {
      return "";
   }

   @Override
   public String getNetworkNames() {
      return "";
   }

   @Override
   public ReplicationGroupInfo[] getReplicationGroupsInfo() {
      return _replicationGroups;
   }

   @Override
   public String getVmotionEligible() {
      return "";
   }

   @Override
   public String toString() {
      // Each field is put on its own indented line. The fully qualified StringUtils avoids a clash
      // with the imported commons-lang StringUtils.
      return "UnprotectedVmProtectionInfo {"
             + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_vmMoref = ", _vmMoref), false) + ","
             + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_name = ", _name), false) + ","
             + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_isTemplate = ", _isTemplate), false) + ","
             + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_statusProvider = ", _statusProvider), false) + ","
             + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_replicationGroups = ", _replicationGroups), false) + "\n}";
   }
}
