/*
 * Gathers a one-time snapshot of the local site's recovery setup, entirely inside the constructor.
 * Through the factory it reads the site identity and license, lists protection groups and recovery
 * plans, and sorts every protected VM into one of two lists: one for VMs whose group some plan
 * references, and one for the rest. It then queries each array manager for its replicated array
 * pairs and records the version and build. Nothing is refreshed after construction, and the
 * getters hand back the same arrays, lists and map that the constructor filled.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.vim.binding.drextapi.ArrayManager;
import com.vmware.vim.binding.drextapi.LicenseInfo;
import com.vmware.vim.binding.drextapi.LocalSiteInfo;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.RecoveryPlan;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.ReplicatedArrayPair;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.ServiceInstanceContent;
import com.vmware.vim.binding.drextapi.Storage;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class SrmContextData {

   /**
    * Default for version and build, kept when the about info comes back null.
    */
   private static final String NONE = "None";
   private final SrmFactory _srmFactory;
   private final Logger _logger;
   /**
    * Held exactly as the server returns it, so it may be null; the getter then returns null too.
    */
   private final ManagedObjectReference[] _protectionGroupsMoRefs;
   private final ManagedObjectReference[] _recoveryPlansMoRefs;
   /**
    * VMs from protection groups that at least one recovery plan lists.
    */
   private final Collection<ProtectionGroup.ProtectedVm> _recoveryPlanVMs = new ArrayList<>();
   /**
    * VMs from protection groups that no recovery plan lists.
    */
   private final Collection<ProtectionGroup.ProtectedVm> _protectedVMs = new ArrayList<>();
   private final Collection<ArrayManager> _arrayManagers = new ArrayList<>();
   /**
    * Every array manager queried gets a key, and its value is an empty list when it has no pairs;
    * callers can rely on a key being present for each entry of the manager list.
    */
   private final Map<ManagedObjectReference, List<ReplicatedArrayPair>> _amRefToReplicatedArrayPairs = new HashMap<>();
   private final String _siteUuid;
   private final String _siteName;
   private final String _localVcAddress;
   private final RecoveryPlanFolder _recoveryPlanRootFolder;
   private final ProtectionGroupFolder _protectionGroupRootFolder;
   private final LicenseInfo _info;
   private String _version = NONE;
   private String _build = NONE;

   /**
    * Each step is a remote call, and the constructor catches nothing, so any failure from the
    * factory or a stub propagates and no object is built.
    */
   public SrmContextData(SrmFactory srmFactory) {
      _logger = Logger.getDefaultLogger(SrmContextData.class);
      _srmFactory = srmFactory;
      ServiceInstance serviceInstance = srmFactory.getServiceInstance();
      LocalSiteInfo localSiteInfo = serviceInstance.getLocalSiteInfo();
      _siteUuid = localSiteInfo.getSiteUuid();
      _siteName = localSiteInfo.getSiteName();
      _localVcAddress = localSiteInfo.getVcUrl();
      _info = serviceInstance.getLicenseInfo();

      ServiceInstanceContent content = srmFactory.getContent();
      ManagedObjectReference protectionMoRef = content.getProtection();
      Protection protection = (Protection) srmFactory.createStub(protectionMoRef);
      _protectionGroupsMoRefs = protection.listProtectionGroups();
      ManagedObjectReference protectionGroupFolderMoRef = protection.getProtectionGroupRootFolder();
      _protectionGroupRootFolder = (ProtectionGroupFolder) srmFactory.createStub(
            protectionGroupFolderMoRef);
      ManagedObjectReference recoveryMoRef = content.getRecovery();
      Recovery recovery = (Recovery) srmFactory.createStub(recoveryMoRef);
      _recoveryPlansMoRefs = recovery.listPlans();
      // Must run after both reference arrays are fetched, because it reads them; the two VM lists
      // are already allocated by field initializers.
      processVMs(_srmFactory, _recoveryPlansMoRefs, _protectionGroupsMoRefs, _siteUuid);
      ManagedObjectReference recoveryRootFolderMoRef = recovery.getRecoveryPlanRootFolder();
      _recoveryPlanRootFolder = (RecoveryPlanFolder) srmFactory.createStub(recoveryRootFolderMoRef);
      // Depends on the factory and logger fields assigned at the top of the constructor.
      processArrayManagers();
      AboutInfo aboutInfo = content.getAbout();
      if (aboutInfo != null) {
         _version = aboutInfo.getVersion();
         _build = aboutInfo.getBuild();
      }
   }

   public String getSiteUuid() {
      return _siteUuid;
   }

   public String getSiteName() {
      return _siteName;
   }

   public String getLocalVcAddress() {
      return _localVcAddress;
   }

   public ManagedObjectReference[] getProtectionGroupsMoRefs() {
      return _protectionGroupsMoRefs;
   }

   public ManagedObjectReference[] getRecoveryPlansMoRefs() {
      return _recoveryPlansMoRefs;
   }

   public Collection<ProtectionGroup.ProtectedVm> getRecoveryPlanVMs() {
      return _recoveryPlanVMs;
   }

   public Collection<ArrayManager> getArrayManagers() {
      return _arrayManagers;
   }

   public Map<ManagedObjectReference, List<ReplicatedArrayPair>> getAmRefToReplicatedArrayPairs() {
      return _amRefToReplicatedArrayPairs;
   }

   public Collection<ProtectionGroup.ProtectedVm> getProtectedVMs() {
      return _protectedVMs;
   }

   public SrmFactory getSrmFactory() {
      return _srmFactory;
   }

   public RecoveryPlanFolder getRecoveryPlanRootFolder() {
      return _recoveryPlanRootFolder;
   }

   public ProtectionGroupFolder getProtectionGroupRootFolder() {
      return _protectionGroupRootFolder;
   }

   public LicenseInfo getLicenseInfo() {
      return _info;
   }

   public String getVersion() {
      return _version;
   }

   public String getBuild() {
      return _build;
   }

   /**
    * Makes two passes. The first collects every group referenced by any plan, and the second
    * routes each group's VMs to one list or the other. Example: plan P1 lists G1 and G2, and the
    * groups are G1, G2 and G3, so the VMs of G1 and G2 land in the recovery-plan list and those of
    * G3 land in the protected list. Both are plain lists, so a VM returned by two groups is stored
    * twice.
    */
   private void processVMs(SrmFactory srmFactory, ManagedObjectReference[] recoveryPlanMoRefs,
                           ManagedObjectReference[] protectionGroupMoRefs, String siteUuid) {

      // Membership relies on equals and hashCode of ManagedObjectReference, because group
      // references from the plans are compared with those from the protection listing.
      Set<ManagedObjectReference> groupsInPlans = new HashSet<>();
      if (recoveryPlanMoRefs != null) {
         for (ManagedObjectReference rpMoRef : recoveryPlanMoRefs) {
            RecoveryPlan plan = srmFactory.createStub(rpMoRef);
            ManagedObjectReference[] plansGroups = plan.getInfo().getProtectionGroups();
            // A plan with no groups (null or empty array) adds nothing.
            if (!ArrayUtils.isEmpty(plansGroups)) {
               groupsInPlans.addAll(Arrays.asList(plansGroups));
            }
         }
      }

      if (protectionGroupMoRefs != null) {
         for (ManagedObjectReference group : protectionGroupMoRefs) {
            ProtectionGroup groupStub = srmFactory.createStub(group);
            ProtectionGroup.ProtectedVm[] protectedVms = groupStub.listProtectedVms();
            // A group whose VM listing is null contributes nothing to either list.
            if (protectedVms != null) {
               if (groupsInPlans.contains(group)) {
                  _recoveryPlanVMs.addAll(Arrays.asList(protectedVms));
               } else {
                  _protectedVMs.addAll(Arrays.asList(protectedVms));
               }
            }
         }
      }
   }

   /**
    * Fills the manager list and the pair map. Each manager's pair references are turned into stubs
    * in the order the server returns them.
    */
   private void processArrayManagers() {
      Storage storage = (Storage) _srmFactory.createStub(
            _srmFactory.getContent().getStorage());
      ManagedObjectReference[] arrayManagersRefs = storage.queryArrayManagers();

      // A null result leaves both collections empty. An empty array skips the loop with the same
      // outcome but logs nothing.
      if (arrayManagersRefs == null) {
         _logger.trace("No array managers created");
         return;
      }

      for (ManagedObjectReference ref : arrayManagersRefs) {
         ArrayManager am = (ArrayManager) _srmFactory.createStub(ref);
         _arrayManagers.add(am);
         ManagedObjectReference[] replicatedArrayPairRefs = am.queryReplicatedArrayPairs();
         if (!ArrayUtils.isEmpty(replicatedArrayPairRefs)) {
            List<ReplicatedArrayPair> replicatedArrayPairs = new ArrayList<>(
                  replicatedArrayPairRefs.length);
            for (ManagedObjectReference replicatedArrayPairRef : replicatedArrayPairRefs) {
               //noinspection unchecked
               replicatedArrayPairs.add(_srmFactory.createStub(replicatedArrayPairRef));
            }
            _amRefToReplicatedArrayPairs.put(ref, replicatedArrayPairs);
         } else {
            // The shared immutable empty list, so callers must not add to a value taken from this
            // map.
            _amRefToReplicatedArrayPairs.put(ref, Collections.emptyList());
         }
      }
   }
}
