/*
 * Applies one edit to a recovery plan's callout steps, or checks that a callout is still where the
 * client expects it. An edit is an insert before or after a selected step, a replace or a delete.
 * handle first turns the request into a TopLevelPositionSpec and fetches the plan's callouts for
 * that spec from the SRM server that owns the plan. It then dispatches on the mutation type. Each
 * write path changes the fetched array locally, sends the whole array back for that position
 * through reconfigurePlan, and resolves with the reference of the server task this starts;
 * validation only reads.
 */
package com.vmware.srm.client.plans.steps;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.ValidationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.plans.steps.data.RecoveryStepMutationData;
import com.vmware.srm.client.plans.steps.data.RecoveryStepMutationType;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.vms.settings.data.CalloutData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.Callout;
import com.vmware.vim.binding.dr.recovery.CalloutSpec;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.Position;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.TopLevelPositionSpec;
import com.vmware.vim.binding.dr.recovery.RecoveryPlanSpec;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport.Item.ItemType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(RecoveryStepMutationData.class)
public class RecoveryStepMutationHandler implements SrmRequestHandler {

   /**
    * Marks "append to the end of the list"; addCallout checks for it before inserting, because
    * ArrayUtils.add with a negative index would throw.
    */
   private static final int APPEND_INDEX = -1;
   private static final Logger LOGGER = LoggerFactory.getLogger(RecoveryStepMutationHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      RecoveryStepMutationData mutationData = (RecoveryStepMutationData) input;
      // The position is computed before any remote call because it chooses which callouts are
      // fetched and, for writes, the position the rewritten array is stored under.
      TopLevelPositionSpec positionSpec = getTopLevelPositionSpec(mutationData);

      SrmServersView view = (SrmServersView) context.view();
      return TopologyUtil.getSrmService(view, mutationData.getPlanRef(), false)
            .thenCompose(srmService -> {
               RecoveryPlan plan = srmService.createStub(mutationData.getPlanRef());
               FuturePromise<Callout[]> calloutsPromise = new FuturePromise<>();
               // The plan stub reports its callouts asynchronously into calloutsPromise; every
               // branch below works on that array.
               plan.retrieveCallouts(positionSpec, calloutsPromise);

               return calloutsPromise.thenCompose(callouts -> {
                  switch (mutationData.getMutationType()) {
                     // AddBefore and AddAfter share one branch because the before/after difference
                     // is already folded into positionSpec.
                     case AddBefore:
                     case AddAfter:
                        return addCallout(view, mutationData.getPlanRef(), mutationData.getCalloutData(),
                              callouts, positionSpec);
                     case Edit:
                        return editCallout(view, mutationData.getPlanRef(), mutationData.getCalloutData(),
                              callouts, positionSpec);
                     case Delete:
                        return removeCallout(view, mutationData.getPlanRef(), callouts, positionSpec);
                     // Validate makes no write; its synchronous result is wrapped in an already
                     // resolved promise.
                     case Validate:
                        return Promises.resolve(
                              validateCallout(mutationData.getCalloutData(), callouts, positionSpec));
                     // Any other type rejects with a localized message that names the type.
                     default:
                        return Promises.reject(new RuntimeException(
                              PlanL10N.localize(
                                    "recoverySteps.mutation.unknownType",
                                    mutationData.getMutationType().toString())));
                  }
               });
            });
   }

   /**
    * Only inserts need their position adjusted; Edit, Delete and Validate address the existing
    * callout at exactly the index and position the client sent.
    */
   private TopLevelPositionSpec getTopLevelPositionSpec(RecoveryStepMutationData input) {
      RecoveryStepMutationType mutationType = input.getMutationType();
      if (RecoveryStepMutationType.AddBefore.equals(mutationType) ||
          RecoveryStepMutationType.AddAfter.equals(mutationType)) {
         return getInsertTopLevelPosition(input);

      } else {
         TopLevelPositionSpec positionSpec = new TopLevelPositionSpec();
         positionSpec.index = input.getPositionSpec().getPositionSpecIndex();
         positionSpec.position = input.getPositionSpec().getPositionSpecPosition();
         return positionSpec;
      }
   }

   /**
    * Maps the selected step and the insert direction to the slot the new callout takes. For a
    * selected command or prompt at index 2, AddBefore keeps 2, which pushes the old item to 3, and
    * AddAfter gives 3. For any other selected item, AddBefore appends at the position PlanUtil
    * derives from the item type, and AddAfter puts the callout first among the atEnd callouts.
    */
   private TopLevelPositionSpec getInsertTopLevelPosition(RecoveryStepMutationData input) {
      ItemType itemType = input.getSelectedStepItemType();
      TopLevelPositionSpec positionSpec = new TopLevelPositionSpec();
      if (ItemType.command.equals(itemType) || ItemType.prompt.equals(itemType)) {
         positionSpec.index = input.getPositionSpec().getPositionSpecIndex();
         positionSpec.position = input.getPositionSpec().getPositionSpecPosition();

         if (RecoveryStepMutationType.AddAfter.equals(input.getMutationType())) {
            // When the selected command is the last one, the incremented index equals the array
            // length, which ArrayUtils.add accepts as an append.
            positionSpec.index++;
         }
      } else {
         // Selected step item is neither a command nor a prompt
         if (RecoveryStepMutationType.AddBefore.equals(input.getMutationType())) {
            positionSpec.position = PlanUtil.getRecoveryStepItemPosition(itemType);
            positionSpec.index = APPEND_INDEX;
         } else {
            // AddAfter
            positionSpec.position = Position.atEnd;
            positionSpec.index = 0;
         }
      }
      return positionSpec;
   }

   private Promise<MoRefData> addCallout(SrmServersView view, MoRefData planRef, CalloutData calloutData,
                                         Callout[] callouts, TopLevelPositionSpec positionSpec) {
      // An empty array lets an insert still work when the retrieved array is null; inserting at
      // index 0 then gives a one-element array.
      if (callouts == null) {
         callouts = new Callout[0];
      }
      Callout newCallout = calloutData.transformToCallout();
      if (positionSpec.index == APPEND_INDEX) {
         callouts = (Callout[]) ArrayUtils.add(callouts, newCallout);
      } else {
         // ArrayUtils.add returns a new array with the callout at index and later elements shifted
         // right; it throws IndexOutOfBoundsException for a negative index or one beyond the
         // length.
         callouts = (Callout[]) ArrayUtils.add(callouts, positionSpec.index, newCallout);
      }
      return updateCallouts(view, planRef, callouts, positionSpec)
            .onError(err -> LOGGER.error("Failed to add callout: {}", err));
   }

   private Promise<MoRefData> editCallout(SrmServersView view, MoRefData planRef, CalloutData calloutData,
                                          Callout[] callouts, TopLevelPositionSpec positionSpec) {
      Callout editedCallout = calloutData.transformToCallout();
      // The callout is replaced in place, so order and length are unchanged; the index must name
      // an existing entry.
      callouts[positionSpec.index] = editedCallout;
      return updateCallouts(view, planRef, callouts, positionSpec)
            .onError(err -> LOGGER.error("Failed to modify callout: {}", err));
   }

   private Promise<MoRefData> removeCallout(SrmServersView view, MoRefData planRef,
                                            Callout[] callouts, TopLevelPositionSpec positionSpec) {
      // ArrayUtils.remove returns a copy without the element at index, shifting later callouts one
      // place left.
      callouts = (Callout[]) ArrayUtils.remove(callouts, positionSpec.index);
      return updateCallouts(view, planRef, callouts, positionSpec)
         .onError(err -> LOGGER.error("Failed to remove callout: {}", err));
   }

   /**
    * Reports whether the callout at the client's index still has the UUID the client holds, so the
    * client can tell whether its view of the steps matches the server's. A mismatch sets the
    * result to false, attaches a localized fault and logs a warning; a match leaves the error
    * unset.
    */
   private ValidationResult validateCallout(CalloutData calloutData, Callout[] callouts, TopLevelPositionSpec positionSpec) {
      ValidationResult result = new ValidationResult();

      boolean isValid = callouts[positionSpec.index].uuid.equals(calloutData.getCalloutUuid());
      result.setResult(isValid);

      if (!isValid) {
         String message = PlanL10N.localize("recoverySteps.mutation.missingCalloutError");
         // SRM in structured fault format
         result.setError(DrFaultImpl.from(message));

         LOGGER.warn(message);
      }
      return result;
   }

   /**
    * Sends the full callout array as the new content for positionSpec's position. The recovery
    * manager is looked up by the plan's server GUID. The promise resolves with the reconfiguration
    * task's reference as soon as reconfigurePlan returns it, without waiting for that task to
    * finish.
    */
   private Promise<MoRefData> updateCallouts(SrmServersView view, MoRefData planRef,
                                             Callout[] callouts, TopLevelPositionSpec positionSpec) {

      RecoveryPlanSpec planSpec = createRecoveryPlanSpec(callouts, positionSpec.position);

      Promise<RecoveryManager> rmPromise = PlanUtil.getRecoveryManager(view, planRef.getServerGuid());
      return rmPromise.thenCompose(recoveryManager -> {
         FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
         recoveryManager.reconfigurePlan(planRef, planSpec, futurePromise);

         return futurePromise.thenApply(task -> {
            LOGGER.trace("Started task [{}] for updating plan callouts", task);
            return new MoRefData(task);
         });
      });
   }

   /**
    * Wraps the array in a single CalloutSpec, so each reconfigure request carries the callouts for
    * exactly one position.
    */
   private RecoveryPlanSpec createRecoveryPlanSpec(Callout[] callouts, Position position) {
      CalloutSpec calloutSpec = new CalloutSpec();
      calloutSpec.callouts = callouts;
      calloutSpec.position = position;

      RecoveryPlanSpec result = new RecoveryPlanSpec();
      result.calloutSpecs = new CalloutSpec[] { calloutSpec };
      return result;
   }
}
