/*
 * Builds the list of protection groups that can be offered to a recovery plan, each marked
 * EXCLUDED. In edit mode it first checks whether the plan's recovery state reports a direction
 * error. That boolean decides where the groups come from: the plan itself
 * ("getRelatedGroupsForPlan") or the service instance of the site ("getRelatedGroupsForSite"). The
 * returned groups are then kept only if they have the requested group type and sit on the same
 * side as the plan's protected site; the side check is dropped when there is a direction error.
 */
package com.vmware.srm.client.plans.create;

import com.vmware.dr.client.shared.data.groups.GroupStateData;
import com.vmware.dr.client.shared.data.groups.RelatedGroupData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.plans.create.data.GroupInclusionStatus;
import com.vmware.srm.client.plans.create.data.PlanGroupData;
import com.vmware.srm.client.plans.create.data.RequestPlanGroupData;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

/**
 * Gets a DR array of groups available for a plan. The groups are initialized
 * as Excluded.
 */
@DrInputType(value = RequestPlanGroupData.class)
public class PlanAllProtectionGroupsHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrDataList<PlanGroupData>> handle(DrData input,
         final SrmRequestContext context) {
      RequestPlanGroupData requestData = (RequestPlanGroupData) input;
      MoRefData contextMoRef = requestData.getContextMoRef();

      // The cast assumes the context view is an SrmServersView; any other view type fails here
      // with a ClassCastException.
      SrmServersView view = (com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView) context.view();
      // in edit mode check if the plan state shows a direction error
      Promise<Boolean> hasDirectionErrorPromise = hasDirectionError(contextMoRef,
            requestData.isEditMode(), view);

      // with a direction error take the groups of the plan, otherwise
      // the groups of the site
      Promise<DrDataList<RelatedGroupData>> groupsPromise = hasDirectionErrorPromise
            .thenCompose(hasDirectionError -> getGroups(contextMoRef, hasDirectionError, context));

      // The direction-error promise is used twice, once to choose the group source and again here
      // to relax the side filter; combining reuses that promise instead of calling
      // hasDirectionError a second time.
      return groupsPromise.thenCombine(hasDirectionErrorPromise,
         (result, hasDirectionError) -> {
            DrDataList<PlanGroupData> resultDataList = new DrDataList<>();

            // Each group's data is cast to GroupStateData so its custom state can tell whether the
            // group is in the protected-site state.
            for (RelatedGroupData gData: result) {
               //check if the protection group is in the same side as the plan locations is
               // or the plan has a direction error
               boolean isSiteLocal = ProtectionGroupUtil
                     .isProtectionGroupInProtectedSiteState(
                           ((GroupStateData) gData.getData())
                                 .getCustomState());
               // Example: a request with protectionSiteLocal=true and a group in the recovery-site
               // state (isSiteLocal=false) skips the group when there is no direction error, but
               // keeps it when there is one; a group of another type is always skipped.
               if (gData.getMoRef().getType().equals(requestData.getGroupType())
                     && (requestData.isProtectionSiteLocal() == isSiteLocal
                     || hasDirectionError)) {
                  PlanGroupData pgData = new PlanGroupData(gData);
                  // Every group returned here starts as EXCLUDED, while PlanGroupsHandler marks a
                  // plan's own groups INCLUDED.
                  pgData.groupInclusionStatus = GroupInclusionStatus.EXCLUDED;
                  resultDataList.add(pgData);
               }
            }
            return resultDataList;
         });
   }

   /**
    * Outside edit mode this resolves at once to false without reading any property, so in add mode
    * the context MoRef does not have to be a plan. In edit mode it reads the plan's recovery state
    * and passes it to PlanUtil.hasDirectionError.
    */
   private Promise<Boolean> hasDirectionError(ManagedObjectReference contextObject,
         boolean isEditMode, SrmServersView view) {
      if (!isEditMode) {
         return Promises.resolve(false);
      }

      return PCUtil.retrieveProperties(
         view,
         contextObject,
         new String[] {RECOVERY_PLAN.INFO_.STATE_INFO_.STATE})
            .thenApply(response -> {
               RecoveryPlan.RecoveryState state = (RecoveryPlan.RecoveryState) response.getProperty(contextObject,
                     RECOVERY_PLAN.INFO_.STATE_INFO_.STATE);
               return PlanUtil.hasDirectionError(state);
            });
   }

   private Promise<DrDataList<RelatedGroupData>> getGroups(ManagedObjectReference moRef,
         boolean hasDirectionError, SrmRequestContext context) {
      Promise<DrDataList<RelatedGroupData>> groupsPromise;

      if (hasDirectionError) {
         groupsPromise = context.dispatch("getRelatedGroupsForPlan",
               new MoRefData(moRef));
      } else {
         ManagedObjectReference serviceInstanceMoRef = moRef;
         // Any MoRef that is not already a DrServiceInstance is replaced by the service instance
         // on the same server GUID, so a plan or other object resolves to the site of its own
         // server.
         if (!moRef.getType().equals("DrServiceInstance")) {
            //if the moref passed to the handler is not the service instance, then build a
            // serviceInstanceMoRef
            serviceInstanceMoRef = ClientUtils.createMoRef("DrServiceInstance", "DrServiceInstance", moRef.getServerGuid());
         }
         groupsPromise = context.dispatch("getRelatedGroupsForSite",
               new MoRefData(serviceInstanceMoRef));
      }

      return  groupsPromise;
   }
}
