/*
 * Derives display data for one protected VM purely from values handed to the constructor, without
 * further lookups. Placement getters return null when the placeholder items in the PcResult are
 * empty. Folder and resource pool collapse to the datacenter or compute resource when their parent
 * in the PcResult is that object. Networks come from the recovery location's protected devices.
 * Every name getter goes through getMoRefName, which reads the "name" property from the same
 * PcResult and falls back to a localized not-found text. getFolderTree starts at getFolder and
 * walks parent links upward to build a single-path tree.
 */
package com.vmware.srm.client.groups.vms.protection;

import com.vmware.dr.client.shared.data.FolderTreeData;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.vms.protectionstatus.ProtectionStatusProvider;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.dr.vimext.NetworkDeviceBackingLocator;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * Data class for the VM protection status.
 *
 * The protection information is based exclusively on pc items.
 * We shouldn't do remote requests here.
 * The source information which serves as a base for this class should be pushed in the class
 *
 */
public class ProtectedVmProtectionInfo implements VmProtectionInfo {

   /**
    * The key of the localized format used for the names of VimEntity MoRefs that
    * are not found in the PC.
    */
   private static final String NOT_FOUND_KEY = "nameNotFoundFormat";

   /**
    * Reference to the protected VM object itself, returned by getVm; the production VM reference
    * comes from _vmInfo instead.
    */
   private final ManagedObjectReference _pvmMoref;

   /**
    *
    * Indicates whether this is a protected vm with template flag or not.
    */
   private final boolean _isTemplate;

   /** Holds the items placed in the PC */
   private final PcResult _placeholderItems;
   /**
    * The placeholder's folder, datacenter, resource pool, compute resource, host and repair flag
    * all come from this object.
    */
   private final ProtectedVm.PlaceholderVmInfo _placeholderVmInfo;
   private final ProtectedVm.VmInfo _vmInfo;
   private final ProtectionStatusProvider _provider;
   /**
    * Source of the protected devices that getNetworks turns into network references.
    */
   private final ProtectedVm.RecoveryLocationDetails _recoveryLocationDetails;

   /**
    * Stored and returned as given; no other member reads it.
    */
   private final ReplicationGroupInfo[] _replicationGroups;

   /**
    * Three-state flag: null means no answer is available, which getVmotionEligible maps to its own
    * localized text.
    */
   private final Boolean _vMotionEligible;
   /**
    * Maps a network reference to whether it is NSX-backed; only getNetworkType consults it.
    */
   private final Map<ManagedObjectReference, Boolean> _nsxBackedNetworkMap;

   public ProtectedVmProtectionInfo(
      ManagedObjectReference pvmMoref,
      ProtectedVm.VmInfo vmInfo,
      ProtectedVm.PlaceholderVmInfo placeholderVmInfo,
      ProtectedVm.RecoveryLocationDetails recoveryLocationDetails,
      ProtectionStatusProvider provider,
      boolean isTemplate,
      PcResult placeholderItems,
      ReplicationGroupInfo[] replicationGroups,
      Boolean vMotionEligible,
      Map<ManagedObjectReference, Boolean> nsxBackedNetworkMap) {
      // Five of the ten arguments must be non-null, and each failure names its argument in the
      // exception; the other five are stored as given.
      if (pvmMoref == null) {
         throw new IllegalArgumentException("pvmMoref");
      }
      if (vmInfo == null) {
         throw new IllegalArgumentException("vmInfo");
      }
      if (placeholderVmInfo == null) {
         throw new IllegalArgumentException("placeholderVmInfo");
      }
      if (recoveryLocationDetails == null) {
         throw new IllegalArgumentException("recoveryLocationDetails");
      }
      if (provider == null) {
         throw new IllegalArgumentException("provider");
      }

      this._pvmMoref = pvmMoref;
      this._vmInfo = vmInfo;
      this._placeholderVmInfo = placeholderVmInfo;
      this._recoveryLocationDetails = recoveryLocationDetails;
      this._placeholderItems = placeholderItems;
      this._isTemplate = isTemplate;
      this._provider = provider;
      this._replicationGroups = replicationGroups;
      this._vMotionEligible = vMotionEligible;
      this._nsxBackedNetworkMap = nsxBackedNetworkMap;
   }

   // -- PUBLIC -----------------------------------------------------------------------------------------------------

   @Override
   public MoRefData getVm() {
      // Builds a new MoRefData on every call, so callers get separate wrappers.
      return new MoRefData(_pvmMoref);
   }

   @Override
   public MoRefData getVmRef() {
      return new MoRefData(_vmInfo.vm);
   }

   @Override
   public String getName() {
      // Returns the VM name with vim entity special-character escapes undone by MixedUtil.
      return MixedUtil.unescapeVimEntityNameSpecialChars(_vmInfo.name);
   }

   @Override
   public boolean isTemplate() {
      return _isTemplate;
   }

   @Override
   public ProtectionStatusProvider getStatusProvider() {
      return _provider;
   }

   @Override
   public ManagedObjectReference getFolder() {
      // An empty PcResult means no placement can be resolved, so every placement getter returns
      // null here.
      if (CollectionUtils.isEmpty(_placeholderItems.getMoRefs())) {
         return null;
      }

      ManagedObjectReference folder = _placeholderVmInfo.folder;
      if (folder == null) {
         return null;
      }

      // Looks up the folder's "parent" in the PcResult. Example: if that parent equals the
      // placeholder datacenter, the datacenter is returned instead of the folder.
      ManagedObjectReference parent = (ManagedObjectReference) _placeholderItems.tryGetProperty(
         folder, "parent");

      ManagedObjectReference datacenter = _placeholderVmInfo.datacenter;
      if (datacenter != null && datacenter.equals(parent)) {
         return datacenter;
      }

      return folder;
   }

   @Override
   public FolderTreeData[] getFolderTree() {
      // Starts the upward walk with no children, so the deepest node is the folder (or datacenter)
      // from getFolder.
      return buildFolderTreeData(getFolder(), null);
   }

   @Override
   public ManagedObjectReference getResourcePool() {
      if (CollectionUtils.isEmpty(_placeholderItems.getMoRefs())) {
         return null;
      }

      ManagedObjectReference rp = _placeholderVmInfo.resourcePool;
      if (rp == null) {
         return null;
      }

      // Same collapse as for folders: when the pool's parent in the PcResult is the placeholder's
      // compute resource, that compute resource is returned in place of the pool.
      ManagedObjectReference parent = (ManagedObjectReference) _placeholderItems.tryGetProperty(
         rp, "parent");

      ManagedObjectReference computeResource = _placeholderVmInfo.computeResource;
      if (computeResource != null && computeResource.equals(parent)) {
         return computeResource;
      }

      return rp;
   }

   @Override
   public ManagedObjectReference getHost() {
      if (CollectionUtils.isEmpty(_placeholderItems.getMoRefs())) {
         return null;
      }

      // No parent check applies to the host; it is returned straight from the placeholder info.
      return _placeholderVmInfo.host;
   }

   @Override
   public ManagedObjectReference[] getNetworks() {
      if (CollectionUtils.isEmpty(_placeholderItems.getMoRefs())) {
         return null;
      }

      // Networks are read from the recovery location's protected devices, not from the placeholder
      // VM.
      DeviceInfo[] protectedDevices = _recoveryLocationDetails.protectedDevice;
      if (ArrayUtils.isEmpty(protectedDevices)) {
         return null;
      }

      // While the placeholder needs repair, no networks are reported, and getNetworkType then
      // yields Unknown.
      if (_placeholderVmInfo.repairNeeded) {
         return null;
      }

      List<ManagedObjectReference> result = new LinkedList<ManagedObjectReference>();
      for (DeviceInfo deviceInfo : protectedDevices) {
         // Only devices with a network backing contribute, one entry per device with no
         // de-duplication. Example: two NICs on the same network give that reference twice.
         if (deviceInfo.backing instanceof NetworkDeviceBackingLocator) {
            NetworkDeviceBackingLocator backing = (NetworkDeviceBackingLocator) deviceInfo.backing;
            result.add(backing.network);
         }
      }

      return result.toArray(new ManagedObjectReference[result.size()]);
   }

   @Override
   public NetworkType getNetworkType() {
      // Uses getNetworks, so an empty PcResult, missing devices or a needed repair all lead to
      // Unknown.
      ManagedObjectReference[] networks = getNetworks();
      if (ArrayUtils.isEmpty(networks)) {
         return NetworkType.Unknown;
      }

      boolean hasDvsNetworks = false;
      boolean hasOpaqueNetworks = false;
      for (ManagedObjectReference network : networks) {
         // An NSX-backed network wins at once. Otherwise the DVS type beats the opaque type, which
         // beats plain Network. Example: [Network, DistributedVirtualPortgroup] gives
         // DvsPortGroup, and [OpaqueNetwork, Network] gives OpaqueNetwork.
         if (_nsxBackedNetworkMap.containsKey(network) && _nsxBackedNetworkMap.get(network)) {
            return NetworkType.NsxBackedDvsPortGroup;
         }
         hasDvsNetworks |= network.getType().equals("DistributedVirtualPortgroup");
         hasOpaqueNetworks |= network.getType().equals("OpaqueNetwork");
      }

      return hasDvsNetworks ? NetworkType.DvsPortGroup :
         hasOpaqueNetworks ? NetworkType.OpaqueNetwork :
         NetworkType.Network;
   }

   @Override
   public String getFolderName() {
      return getMoRefName(getFolder());
   }

   @Override
   public String getResourcePoolName() {
      return getMoRefName(getResourcePool());
   }

   @Override
   public String getHostName() {
      return getMoRefName(getHost());
   }

   @Override
   public String getNetworkNames() {
      // Resolves each network through getMoRefName and joins with a bare comma. Example: networks
      // named A and B give "A,B".
      ManagedObjectReference[] networks = getNetworks();

      if (ArrayUtils.isEmpty(networks)) {
         return "";
      }

      List<String> names = new LinkedList<String>();
      for (ManagedObjectReference network : networks) {
         names.add(getMoRefName(network));
      }

      return StringUtils.join(names, ',');
   }

   @Override
   public String getLocalizedStatus() {
      // Delegates to the provider, which the constructor guarantees is non-null.
      return getStatusProvider().getLocalizedStatus();
   }

   @Override
   public ReplicationGroupInfo[] getReplicationGroupsInfo() {
      return _replicationGroups;
   }

   @Override
   public String getVmotionEligible() {
      // Maps null, true and false to three distinct localized messages.
      return (_vMotionEligible == null ? GroupL10N.localize("groups.vms.vMotionNotAvailable") : _vMotionEligible ? GroupL10N.localize("groups.vms.vMotionEligible") : GroupL10N.localize("groups.vms.vMotionNotEligible"));
   }
   // -- END OF PUBLIC ----------------------------------------------------------------------------------------------

   public boolean isRepairNeeded() {
      // Reads the repair state through the placeholder info's accessor; getNetworks uses the same
      // information to suppress networks.
      return _placeholderVmInfo.isRepairNeeded();
   }

   public MoRefData getProductionVm() {
      return new MoRefData(_vmInfo.getVm());
   }

   // -- PRIVATE ----------------------------------------------------------------------------------------------------

   private String getMoRefName(ManagedObjectReference moRef) {
      // A null reference gives an empty string, so the name getters return "" when a placement is
      // unresolved.
      if (moRef == null) {
         return "";
      }

      String name = (String) _placeholderItems.tryGetProperty(moRef, "name");

      // A reference absent from the PcResult is shown through the localized not-found format, with
      // its value as the argument.
      return name == null ? GroupL10N.localize(NOT_FOUND_KEY, moRef.getValue()) : name;
   }

   /**
    * Recurses up from the folder's parent and build a tree data
    */
   private FolderTreeData[] buildFolderTreeData(ManagedObjectReference folderMoRef, FolderTreeData[] children) {
      // null root
      if (folderMoRef == null) {
         // A null parent ends the walk and returns the chain built so far; null comes back only
         // when the starting folder was itself null.
         if (children != null) { // Non-empty children
            return children;
         }

         return null;
      }

      FolderTreeData result = new FolderTreeData();
      // A datacenter always ends the walk and becomes the root, holding whatever children were
      // passed in.
      if (folderMoRef.getType().equals("Datacenter")) {
         result.setMoRefType(folderMoRef.getType());
         result.setName(getMoRefName(folderMoRef));
         result.setChildren(children);
         return new FolderTreeData[] {result};
      }

      ManagedObjectReference parent = (ManagedObjectReference) _placeholderItems.tryGetProperty(
         folderMoRef, "parent");

      // Skip DataCenter always as a parent
      if (parent != null && parent.getType().equals("Datacenter")) {
         // The folder whose parent is a datacenter is not added. Its children attach straight to
         // the datacenter. Example: F2 under F1 under folder R under datacenter D gives the tree
         // D, then F1, then F2, with R left out.
         return buildFolderTreeData(parent, children);
      }

      result.setMoRefType(folderMoRef.getType());
      result.setName(getMoRefName(folderMoRef));
      result.setChildren(children);

      // Wraps the current node as the only child and climbs to the parent, so every level of the
      // result has exactly one child.
      return buildFolderTreeData(parent, new FolderTreeData[] {result});
   }

   @Override
   public String toString() {
      // Prints the eight fields from _pvmMoref through _replicationGroups as labelled, indented
      // lines; _vMotionEligible and _nsxBackedNetworkMap are not printed.
      return
         "ProtectedVmProtectionInfo {" +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_pvmMoref = ", _pvmMoref), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_isTemplate = ", _isTemplate), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_placeholderItems = ", _placeholderItems), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_placeholderVmInfo = ", _placeholderVmInfo), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_vmInfo = ", _vmInfo), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_provider = ", _provider), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_recoveryLocationDetails = ", _recoveryLocationDetails), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_replicationGroups = ", _replicationGroups), false) +
            "\n}";
   }
}
