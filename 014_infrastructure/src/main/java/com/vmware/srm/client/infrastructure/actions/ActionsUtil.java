package com.vmware.srm.client.infrastructure.actions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;

import java.util.function.Supplier;

/** Availability checks that take long. */
public class ActionsUtil {

   /**
    * Runs the check as a managed task. The answer, not available for now, names that task; the
    * task's result is the availability.
    */
   public static ActionAvailabilityData useTask(String actionId,
         Supplier<Promise<ActionAvailabilityData>> availability) {
      ActionAvailabilityData pending = new ActionAvailabilityData(actionId, false);
      pending.setTask(new MoRefData(TaskUtil.toManagedTask(availability)));
      return pending;
   }
}
