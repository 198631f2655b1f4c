package com.vmware.srm.client.plans.runPlan;

import com.vmware.dr.client.shared.providers.SitesNameProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.plans.providers.RecoverySitePlanStateInfoProvider;
import com.vmware.srm.client.plans.runPlan.data.PlanInfoData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.KeyValuePair;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.storageProvider.GroupProtectionDetails;
import com.vmware.vim.binding.dr.storageProvider.GroupRecoveryDetails;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.constants.dr.SERVICE_INSTANCE;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests for {@link PlanInfoData}
 */
@DrInputType(MoRefData.class)
public class PlanInfoDataHandler implements SrmRequestHandler {

   /**
    * Properties read from the plan object. "vmRecoveryStatus.length" asks only for the array
    * length, so a count comes back rather than the per-VM statuses, and it is read back under the
    * same path.
    */
   private final static String[] PLAN_PROPERTIES = {
         RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE,
         "vmRecoveryStatus.length"
         };

   private static final Logger LOGGER = LoggerFactory.getLogger(PlanInfoDataHandler.class);

   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      // Casting null does not throw, so the null check after the cast still rejects a missing
      // input with a clear message.
      var planMoRef = (MoRefData) input;
      Validate.notNull(planMoRef, "planMoRef");

      var view = (SrmServersView) context.view();

      LOGGER.trace("Getting PlanInfoData for plan: [{}].", planMoRef);

      // Extract serviceInstance from srm
      var srmPromise = view.getSrmBy(planMoRef.getServerGuid());
      // The service instance comes from the SRM server that owns the plan, chosen by the plan's
      // server GUID, so the site-name specs are rooted on that server.
      var serviceInstancePromise = srmPromise.thenCompose(srm -> {
         SrmService service = (SrmService) srm.service();
         return service.getServiceInstance();
      });

      // retrieve properties
      var pcResultPromise = serviceInstancePromise.thenCompose(si -> {
         // The plan traversal and the site-name specs share one filter, so a single
         // property-collector call returns everything createPlanInfoData reads.
         var objectSpecs = createObjectSpecs(planMoRef, si._getRef());
         var propSpecs = createPropertySpecs();
         var planInfoFilterSpec = PCUtil.createFilterSpec(objectSpecs, propSpecs);
         return PCUtil.retrieveProperties(
               view,
               planInfoFilterSpec);
      });

      // The connectivity check depends only on the plan reference and the view, so it is started
      // without waiting for the property retrieval.
      var connectivityPromise = ConnectivityUtil.getRemoteSiteConnected(planMoRef, view);

      // The result is built only once both the property result and the connectivity flag are
      // available.
      return pcResultPromise.thenCombineCompose(
            connectivityPromise,
            (pcResult, serversConnected) -> createPlanInfoData(planMoRef, pcResult, serversConnected, view));
   }

   /**
    * Creates the object specs to retrieve the data from both sites.
    *
    * @param planRef
    *           the plan for which the data is retrieved
    * @param serviceInstanceRef
    *           the service instance to retrieve the local and peer site names
    * @return the object specs to retrieve the data from both sites
    */
   private ObjectSpec[] createObjectSpecs(ManagedObjectReference planRef,
         ManagedObjectReference serviceInstanceRef) {

      // The traversal goes from the plan to its protection groups and, for
      // DrReplicationVmProtectionGroup only, on to their protected VMs. This puts the protected VM
      // objects into the result that the migration check inspects.
      var planObjSpec = new ObjectSpecBuilder(planRef);
      planObjSpec.traverseTo(RECOVERY_PLAN.LOCAL_SETTINGS_.PROTECTION_GROUPS)
            .traverseTo("DrReplicationVmProtectionGroup", "protectedVm");

      return new ObjectSpec[] {
            planObjSpec.build(),
            SitesNameProvider.getObjectSpecs(serviceInstanceRef)
      };
   }

   /**
    * Creates the property spec to retrieve the data from the recovery site.
    *
    * @return the property specs to retrieve the data from the recovery site
    */
   private PropertySpec[] createPropertySpecs() {
      var recoveryPlanSpec = PCUtil.createPropertySpec("DrRecoveryRecoveryPlan", PLAN_PROPERTIES);

      List<PropertySpec> propSpecs = new ArrayList<PropertySpec>();
      propSpecs.add(recoveryPlanSpec);
      propSpecs.add(RecoverySitePlanStateInfoProvider.getPropertySpec());
      propSpecs.addAll(SitesNameProvider.getPropertySpecs());
      // The capability list is read back by hasAbrMigrationCapability to look up
      // "abrMigrationSupport".
      propSpecs.add(PCUtil.createPropertySpec("DrServiceInstance", new String[] {SERVICE_INSTANCE.CONTENT_.CAPABILITY}));

      // This is needed to determine if we can perform migration with the plan
      propSpecs.add(PCUtil.createPropertySpec("DrReplicationVmProtectionGroup", new String[] {
            "protectedVm",
            "providerDetails"
      }));
      // Both the local and the peer provider details are requested, because a VM counts for
      // migration only when both have migrationSupported set.
      propSpecs.add(PCUtil.createPropertySpec("DrReplicationProtectedVm", new String[] {
            "providerDetails",
            PROTECTED_VM.PEER_.PROVIDER_DETAILS
      }));
      return propSpecs.toArray(new PropertySpec[propSpecs.size()]);
   }

   /**
    * Creates the result data after the PC result has arrived.
    *
    * @param planMoRef
    *           the plan MoRef
    * @param pcResult
    *           the PC result
    * @param serversConnected
    *           indicates if protected and recovery sites are connected
    * @param view
    *           view to query for protected site information
    * @return the plan info data
    */
   private Promise<PlanInfoData> createPlanInfoData(
         MoRefData planMoRef, PcResult pcResult, Boolean serversConnected,
         SrmServersView view) {

      var planStateInfoPromise = RecoverySitePlanStateInfoProvider.createResult(planMoRef, pcResult, false, view);
      return planStateInfoPromise.thenApply(planStateInfo -> {
         var result = new PlanInfoData();

         // Set areSrmsConnected
         result.setSrmsConnected(serversConnected);

         // Set vmotionSupported
         RecoveryPlan.ProtectionGroupType groupType = pcResult.getProperty(planMoRef, RECOVERY_PLAN.INFO_.PROTECTION_GROUP_TYPE);
         // A plan in failedOverSplit state always reports vMotion as unsupported, whatever its
         // protection group type.
         if (planStateInfo.stateInfo.state == RecoveryPlan.RecoveryState.failedOverSplit) {
            LOGGER.info("Plan {} is in failedOverSplit state. Setting vMotionSupported to false.", planMoRef.getValue());
            result.setVmotionSupported(false);
         } else {
            // Plans of type spGroup are reported as supporting migration without any checks. Other
            // plans depend on their ABR groups and on the server capability.
            boolean migrationSupported = groupType.equals(RecoveryPlan.ProtectionGroupType.spGroup)
                  ? true
                  : getMigrationSupported(pcResult);
            LOGGER.info("Setting vMotionSupported for plan {} to {}.", planMoRef.getValue(), migrationSupported);
            result.setVmotionSupported(migrationSupported);
         }

         // Set vmsCount
         Integer vmsCount = pcResult.getProperty(planMoRef, "vmRecoveryStatus.length");
         // A missing count is reported as 0.
         result.setVmsCount(vmsCount == null ? 0 : vmsCount);

         SitesNameProvider.SitesNamesResult sitesNames = SitesNameProvider.getResult(pcResult);
         // With noProtectionGroups both site names stay unset. Otherwise the local site name goes
         // to whichever role is local. For example, when the recovery site is local, the protected
         // site is the remote one.
         if (planStateInfo.stateInfo.state != RecoveryPlan.RecoveryState.noProtectionGroups) {
            if (planStateInfo.isRecoverySiteLocal) {
               result.setProtectedSiteName(sitesNames.remoteSiteName);
               result.setRecoverySiteName(sitesNames.localSiteName);
            } else {
               result.setProtectedSiteName(sitesNames.localSiteName);
               result.setRecoverySiteName(sitesNames.remoteSiteName);
            }
         }

         LOGGER.info("PlanInfoData for plan [{}] with state: {} ", planMoRef, planStateInfo.stateInfo.state);
         LOGGER.trace("protectedSiteName: {}, recoverySiteName: {}, protectionGroupType: {} " +
               "vMotionSupported: {} areSrmsConnected: {}, vmsCount: {}",
               result.getProtectedSiteName(),
               result.getRecoverySiteName(),
               groupType,
               result.getVmotionSupported(),
               result.getAreSrmsConnected(),
               result.getVmsCount()
               );

         return result;
      });
   }

   /**
    * @param pcResult
    *           the PC result
    * @return true if vmotion is supported
    */
   private boolean getMigrationSupported(PcResult pcResult) {
      // Get abr groups
      var abrGroups = getAbrGroups(pcResult);
      // getAbrGroups always returns an array, possibly empty. ArrayUtils.isEmpty also treats null
      // as empty.
      LOGGER.info("Plan contains {} ABR Groups.", ArrayUtils.isEmpty(abrGroups) ? 0 : abrGroups.length);

      // The capability is queried only when at least one ABR group exists. Without ABR groups or
      // without the capability, the answer is false.
      return !ArrayUtils.isEmpty(abrGroups) && hasAbrMigrationCapability(pcResult)
            ? isMigrationSupported(abrGroups, pcResult)
            : false;
   }

   /**
    * @param pcResult
    *           the PC result
    * @return an array containing ABR groups. If there are no ABR groups returns an empty array
    */
   private ManagedObjectReference[] getAbrGroups(PcResult pcResult) {
      // An ABR group is a VM protection group whose providerDetails is GroupProtectionDetails or
      // GroupRecoveryDetails. A null providerDetails fails both instanceof tests, so that group is
      // excluded.
      return pcResult.getMoRefs().stream()
            .filter(moRef -> moRef.getType().equals("DrReplicationVmProtectionGroup"))
            .filter(vmpgMoRef -> {
               var providerDetails = (ProtectionGroup.ReplicationProviderGroupDetails) pcResult.getProperty(
                     vmpgMoRef,
                     "providerDetails");
               return providerDetails instanceof GroupProtectionDetails ||
                     providerDetails instanceof GroupRecoveryDetails;
            }).toArray(ManagedObjectReference[]::new);
   }

   /**
    * @param pcResult
    *           the PC result
    * @return the value for the 'abrMigrationSupport' capability of the SrmServer or false if that capability does
    *         not exist
    */
   private boolean hasAbrMigrationCapability(PcResult pcResult) {
      boolean result = false;
      // Only the first DrServiceInstance in the result is consulted. Without one, the capability
      // is reported as false.
      Optional<ManagedObjectReference> siMoRef = pcResult.getMoRefs().stream()
            .filter(moRef -> moRef.getType().equals("DrServiceInstance"))
            .findFirst();
      if (siMoRef.isPresent()) {
         var capabilities = pcResult.<KeyValuePair[]> tryGetProperty(
               siMoRef.get(),
               SERVICE_INSTANCE.CONTENT_.CAPABILITY);
         var abrMigrationSupportCapability = Arrays.stream(capabilities == null ? new KeyValuePair[0] : capabilities)
               .filter(keyValuePair -> {
                  return keyValuePair.key.equals("abrMigrationSupport");
               })
               .findFirst();

         // An absent "abrMigrationSupport" key yields false. When present, its value is cast to
         // boolean.
         result = abrMigrationSupportCapability.isPresent()
               ? (boolean) abrMigrationSupportCapability.get().value
               : false;
      }

      LOGGER.info("Srm server 'abrMigrationSupport' capability is [{}]", result);
      return result;
   }

   /**
    * @param abrGroups
    *           an array containing MoRefs of the ABR groups in the plan
    * @param pcResult
    *           the PC result
    * @return true if migration support is set for both local and peer details of any protected VM in any of the ABR
    *         groups
    */
   private boolean isMigrationSupported(ManagedObjectReference[] abrGroups, PcResult pcResult) {
      // Returns true at the first group with a qualifying VM. Groups with no protected VMs are
      // skipped, so a plan whose ABR groups are all empty yields false.
      for (ManagedObjectReference abrGroup : abrGroups) {
         // Check if migrations are supported for the abrGroup
         var protectedVms = pcResult.<ManagedObjectReference[]> tryGetProperty(abrGroup, "protectedVm");
         if (protectedVms == null || protectedVms.length <= 0) {
            continue;
         }

         LOGGER.info("Checking local and peer vMotion support for ABR group '{}'.", abrGroup.getValue());

         // If any of the VMs in the group has a non-null migration support for both local and peer, return true for the
         // group
         if (Arrays.stream(protectedVms).anyMatch(protectedVm -> isMigrationSupportedSetForVm(protectedVm, pcResult))) {
            LOGGER.info("vMotion is supported for {}.", abrGroup.getValue());
            // if migration support is set for any VM, it is assumed to be supported for all of them
            return true;
         }
      }

      LOGGER.info("vMotion is not supported for any of the ABR groups of the plan or it has no VMs in it.");
      return false;
   }

   /**
    * @param protectedVm
    *           a protected VM that is non-null value from the array
    * @param pcResult
    *           the PC result
    * @return true if both the migration support of the local and peer VMs are initialized
    */
   private boolean isMigrationSupportedSetForVm(ManagedObjectReference protectedVm, PcResult pcResult) {
      var vmDetails = (ProtectedVm.ReplicationProviderVmDetails) pcResult.getProperty(
            protectedVm,
            "providerDetails");
      var peerVmDetails = (ProtectedVm.ReplicationProviderVmDetails) pcResult.getProperty(
            protectedVm,
            PROTECTED_VM.PEER_.PROVIDER_DETAILS);

      // Only the presence of migrationSupported is tested, not its value. For example, local false
      // and peer false still count as set.
      return vmDetails.migrationSupported != null
            && peerVmDetails.migrationSupported != null;
   }
}
