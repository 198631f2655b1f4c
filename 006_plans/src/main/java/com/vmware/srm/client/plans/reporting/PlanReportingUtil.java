package com.vmware.srm.client.plans.reporting;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PlanReportingUtil {

   /**
    * A day is 86,400,000 ms, so this is 86,399,999. Added to a day's midnight in milliseconds, it
    * gives 23:59:59.999 of that same day.
    */
   public static final long LAST_TIME_IN_DAY_ADDITION = 24L * 60L * 60L * 1000L - 1L;

   /**
    * Only this exact type string counts as a plan. A null moRef throws a NullPointerException.
    */
   public static boolean isPlan(ManagedObjectReference moRef) {
      return "DrRecoveryRecoveryPlan".equals(moRef.getType());
   }

   /**
    * If the given reference is a plan, it is changed to point to the plan in the recovery site
    * when the remote site is connected. Other references are returned unchanged.
    */
   static Promise<ManagedObjectReference> getCorrectObjectRef(ManagedObjectReference moRef,
         SrmServersView view) {
      if (PlanReportingUtil.isPlan(moRef)) {
         return getCorrectPlanRef(moRef, view);
      } else {
         return Promises.resolve(moRef);
      }
   }

   /**
    * The promise always resolves to a usable reference: the recovery-site plan when reachable,
    * otherwise the selected plan.
    */
   private static Promise<ManagedObjectReference> getCorrectPlanRef(ManagedObjectReference oldRef,
         SrmServersView view) {
      // resolve the plan reference on the recovery site
      Promise<ManagedObjectReference> recoverySitePlanRefPromise =
            PlanUtil.getRecoverySitePlanRef(oldRef, view);
      return recoverySitePlanRefPromise.thenCompose((recoverySitePlanRef) -> {
         // the selected plan is already the recovery site plan
         if (recoverySitePlanRef.equals(oldRef)) {
            // No connectivity check is needed when the selected plan already is the recovery-site
            // plan.
            return Promises.resolve(oldRef);
         } else {
            Promise<Boolean> connectivityPromise =
                  ConnectivityUtil.getRemoteSiteConnected(oldRef, view);
            return connectivityPromise.thenApply(isRemoteSrmConnected -> {
               // remote site connected. Use the plan from the recovery site
               if (isRemoteSrmConnected) {
                  return recoverySitePlanRef;
               } else {
                  // remote site not connected. Use the selected plan
                  return oldRef;
               }
            });
         }
      });
   }

}
