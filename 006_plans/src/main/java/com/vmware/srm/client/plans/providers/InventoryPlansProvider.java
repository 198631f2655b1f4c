/*
 * Supplies recovery plan inventory items of type DrRecoveryRecoveryPlan, built from property
 * collector results. The property spec asks for the state properties that
 * RecoverySitePlanStateInfoProvider needs, plus the plan name. getResultInt first checks remote
 * site connectivity once, then for each plan resolves the recovery site state, turns it into
 * status info and wraps it with the reference and name in a PlanData.
 */
package com.vmware.srm.client.plans.providers;

import com.vmware.dr.client.shared.providers.inventory.PCInventoryProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.plans.data.BasePlanStatusInfo;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.inventory.data.PlanData;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * Gets recovery plans from the server
 */
public class InventoryPlansProvider extends PCInventoryProvider<PlanData> {

   @Override
   protected Set<String> getSupportedMorefTypes() {
      // A new mutable set is built on each call, so callers cannot change a shared instance.
      Set<String> result = new HashSet<>();
      result.add("DrRecoveryRecoveryPlan");

      return result;
   }

   @Override
   public List<PropertyCollector.ObjectSpec> getObjectSpec(Collection<ManagedObjectReference> moRefs) {
      // Returns an empty list, so this provider adds no object specs of its own.
      return Collections.emptyList();
   }

   @Override
   public List<PropertyCollector.PropertySpec> getPropertySpec() {
      // ArrayUtils.addAll copies into a new Object[], which needs the cast, and leaves the
      // provider's shared array untouched; the result is four properties: state info, peer plan,
      // peer state info and name.
      String[] properties = (String[]) ArrayUtils.addAll(RecoverySitePlanStateInfoProvider.getProperties(),
            new String[] { RECOVERY_PLAN.INFO_.NAME });
      return Collections.singletonList(PCUtil.createPropertySpec("DrRecoveryRecoveryPlan",
            properties));

   }

   @Override
   public Stream<PlanData> getResultInt(PcResult pcResult,
         Collection<ManagedObjectReference> moRefs, ServersView view) {
      // With no result or no plans, an empty stream is returned before moRefs.iterator().next() is
      // reached.
      if (pcResult == null || moRefs.isEmpty()) {
         return Streams.empty();
      }
      // Connectivity is checked only for the first plan, and that one answer is reused for every
      // plan in moRefs.
      Promise<Boolean> connectivityPromise = ConnectivityUtil.getRemoteSiteConnected(
            moRefs.iterator().next(), (SrmServersView) view);
      // Each plan becomes its own PlanData promise, flattened into one stream once the
      // connectivity answer arrives.
      return connectivityPromise.toStream().flatMap(serversConnected -> Streams.from(moRefs)
            .flatMap(moRef -> createPlanData(moRef, pcResult, serversConnected, view)));
   }

   private Promise<PlanData> createPlanData(ManagedObjectReference planRef, PcResult pcResult,
         boolean serversConnected, ServersView view) {
      // Passing false means a missing recovery site state falls back to the local plan's state, so
      // info.stateInfo is set for status mapping.
      Promise<RecoverySitePlanStateInfo> infoPromise = RecoverySitePlanStateInfoProvider
            .createResult(planRef, pcResult, false /* useOnlyRecoverySiteState */, view);

      return infoPromise.thenApply(info -> {
         BasePlanStatusInfo statusInfo = RecoverySitePlanStateInfoProvider
               .createPlanStatusInfo(info.stateInfo, serversConnected);

         PlanData planData = new PlanData();
         planData.setMoRef(new MoRefData(planRef));
         planData.setName(
               (String) pcResult.getProperty(planRef, RECOVERY_PLAN.INFO_.NAME));
         planData.setData(statusInfo);
         return planData;
      });
   }

}
