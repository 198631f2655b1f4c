/*
 * Builds a VM recovery status summary for one recovery plan. handle issues a property query for
 * the plan's VM count and recovery-site state, and a remote-site connectivity check, then combines
 * both results in createVmsStatusInfo. That method returns only the total when it is zero or the
 * recovery site cannot be reached. Otherwise it resolves the recovery-site server and has
 * processPlanWorkload ask the plan there for its workload status, which is folded into the same
 * VmsStatusInfo. A pairing failure yields a result marked disconnected, while any other server
 * lookup error rejects the returned promise.
 */
package com.vmware.srm.client.plans.summary;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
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
import com.vmware.srm.client.plans.summary.data.VmsStatusInfo;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The input is cast straight to MoRefData in handle, so requests routed here must carry the plan
 * reference in that form.
 */
@DrInputType(MoRefData.class)
public class PlanVmsStatusInfoDataHandler implements SrmRequestHandler {
   private static final Logger    LOGGER    = LoggerFactory.getLogger(PlanVmsStatusInfoDataHandler.class);

   /**
    * Both the property query and the connectivity check are started before either is awaited, and
    * the returned promise completes with whatever createVmsStatusInfo produces from the pair.
    */
   @Override
   public Promise<DrData> handle(DrData input, SrmRequestContext context) {
      MoRefData planRef = (MoRefData) input;

      // The view must be an SrmServersView because it is used both for the property query and
      // later to look up the recovery-site server.
      SrmServersView view = (SrmServersView) context.view();

      LOGGER.trace("Getting VM status info for recovery plan [{}]", planRef);

      PropertySpec[] properties = createPropertySpecs();
      // One filter covers the plan object alone with both property specs, so a single round trip
      // returns the VM count and the recovery-site state data.
      FilterSpec planFilterSpec = PCUtil.createFilterSpec(new ObjectSpecBuilder(planRef).build(),
            properties);

      // get plan prop
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, new FilterSpec[] { planFilterSpec });

      // get connectivity info & create VmsStatusInfo
      Promise<Boolean> connectivityPromise = ConnectivityUtil
            .getRemoteSiteConnected(planRef, view);

      // Waits for both promises, then chains on the promise from createVmsStatusInfo; a failure in
      // either input fails the whole result.
      return pcResultPromise.thenCombineCompose(connectivityPromise,
            (pcResult, isRemoteSrmConnected) -> createVmsStatusInfo(view, planRef, pcResult,
                  isRemoteSrmConnected));
   }

   /**
    * Requests only the length of vmRecoveryStatus rather than the array itself, plus the spec
    * RecoverySitePlanStateInfoProvider needs, since the same pcResult later feeds both
    * createVmsStatusInfo and that provider.
    */
   private PropertySpec[] createPropertySpecs() {
      List<PropertySpec> propSpecs = new ArrayList<>();

      PropertySpec vmSettingsLengthSpec = PCUtil
            .createPropertySpec("DrRecoveryRecoveryPlan", new String[] { "vmRecoveryStatus.length" });
      propSpecs.add(vmSettingsLengthSpec);
      propSpecs.add(RecoverySitePlanStateInfoProvider.getPropertySpec());

      return propSpecs.toArray(new PropertySpec[propSpecs.size()]);
   }

   private Promise<? extends DrData> createVmsStatusInfo(SrmServersView view, ManagedObjectReference planRef,
         PcResult pcResult, Boolean isRemoteSrmConnected) {
      // A missing length property is treated as zero VMs.
      int vmSettingLength = 0;
      Integer length = (Integer) pcResult.getProperty(planRef, "vmRecoveryStatus.length");
      if (length != null) {
         vmSettingLength = length;
      }
      VmsStatusInfo vmsInfoResult = new VmsStatusInfo();
      vmsInfoResult.setTotalVms(vmSettingLength);
      LOGGER.trace("Recovery plan [{}] has a total of {} VMs", planRef, vmSettingLength);
      // With no VMs the remote lookup is skipped, so the result keeps the defaults: recovery site
      // connected and no VM status.
      if (vmSettingLength == 0) {
         return Promises.resolve(vmsInfoResult);
      }

      return RecoverySitePlanStateInfoProvider.createResult(planRef, pcResult,
            true, view).thenCompose(planStateInfo -> {
               // Proceeds only when the recovery site is local, or when the remote plan state is
               // known and the remote SRM is connected; for example known state with
               // isRemoteSrmConnected false falls through to the disconnected result below.
               if (planStateInfo.isRecoverySiteLocal
                     || (planStateInfo.stateInfo != null && isRemoteSrmConnected)) {
                  ManagedObjectReference recoverySitePlanRef = planStateInfo.plan;
                  LOGGER.trace("Recovery site plan ref is [{}]", recoverySitePlanRef);

                  // The server is looked up by the guid of the recovery-site plan reference, which
                  // may differ from the server of planRef.
                  Promise<SrmServer> srmPromise = view
                        .getSrmBy(recoverySitePlanRef.getServerGuid());

                  // materialize turns a failed lookup into a value, so the error type can be
                  // inspected instead of failing the chain outright.
                  return srmPromise.materialize().thenCompose(srmResult -> {
                     if (srmResult.isSuccessful()) {
                        // local or paired recovery site srm server
                        return processPlanWorkload(recoverySitePlanRef,
                              (SrmService) srmResult.getResult().service(), vmsInfoResult);
                     } else if (srmResult
                           .getError() instanceof ExtensionServersView.ServerByPairSetupException) {
                        // A pairing setup failure is reported as a disconnected recovery site
                        // rather than as an error.
                        LOGGER.warn("Recovery site not connected: ", srmResult.getError());

                        vmsInfoResult.setRecoverySiteConnected(false);
                        return Promises.resolve(vmsInfoResult);
                     } else {
                        // Any other lookup failure is passed on as a rejection of the whole
                        // request.
                        return Promises.reject(srmResult.getError());
                     }
                  });
               }

               // Reached when neither condition above holds; the result carries only the total VM
               // count.
               vmsInfoResult.setRecoverySiteConnected(false);
               LOGGER.trace("Recovery SRM server is not connected, returning empty VM status for [{}]",
                     planRef);
               return Promises.resolve(vmsInfoResult);
            });
   }

   /**
    * Creates a stub for the recovery-site plan on that site's service and passes a FuturePromise
    * as the callback for getWorkloadStatus. The counts are added into the given result object,
    * which is then returned.
    */
   private Promise<VmsStatusInfo> processPlanWorkload(ManagedObjectReference planRef,
         SrmService srmService, VmsStatusInfo result) {
      RecoveryPlan plan = (RecoveryPlan) srmService.createStub(planRef);
      FuturePromise<RecoveryPlan.RecoveryStateInfo[]> infosPromise = new FuturePromise<>();
      plan.getWorkloadStatus(infosPromise);
      return infosPromise.thenApply(infos -> {
         result.processRecoveryStateInfos(infos);
         LOGGER.trace("Has vm status = {}", result.getHasVmsStatus());
         LOGGER.trace("Returning VM status info for recovery plan [{}]:\n{}", planRef, result);
         return result;
      });
   }

}
