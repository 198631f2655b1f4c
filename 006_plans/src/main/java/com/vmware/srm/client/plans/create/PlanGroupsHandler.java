/*
 * Turns the protection groups of an existing plan into plan group rows marked INCLUDED. It
 * forwards its MoRefData input unchanged to the "getRelatedGroupsForPlan" handler and wraps each
 * returned group once the result arrives.
 */
package com.vmware.srm.client.plans.create;

import com.vmware.dr.client.shared.data.groups.RelatedGroupData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.plans.create.data.GroupInclusionStatus;
import com.vmware.srm.client.plans.create.data.PlanGroupData;

/**
 * Gets a DR array of groups of a plan.
 * Flag is used to init them as Included for editing a plan.
 *
 */
@DrInputType(value = MoRefData.class)
public class PlanGroupsHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrDataList<PlanGroupData>> handle(
         DrData input, final SrmRequestContext context) {

      Promise<? extends DrDataList<RelatedGroupData>> groupsPromise = context.dispatch(
         "getRelatedGroupsForPlan",
         input);

      // Rows keep the iteration order of the returned group list, and an empty list gives an empty
      // result.
      return groupsPromise.thenApply(groups -> {
         final DrDataList<PlanGroupData> result = new DrDataList<>();

         for (RelatedGroupData gData: groups) {
            final PlanGroupData pgData = new PlanGroupData(gData);
            pgData.groupInclusionStatus = GroupInclusionStatus.INCLUDED;
            result.add(pgData);
         }

         return result;
      });
   }
}
