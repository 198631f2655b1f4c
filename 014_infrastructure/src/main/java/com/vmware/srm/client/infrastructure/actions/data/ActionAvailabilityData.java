package com.vmware.srm.client.infrastructure.actions.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Whether an action is available, with the reason shown when it is not. An availability that
 * takes long to compute comes later as the result of the managed task in "task".
 */
public class ActionAvailabilityData implements DrData {

   private String _actionId;
   private boolean _available;
   private String _reason;
   private MoRefData _task;

   public ActionAvailabilityData() {
   }

   public ActionAvailabilityData(String actionId, boolean available) {
      this(actionId, available, null);
   }

   public ActionAvailabilityData(String actionId, boolean available, String reason) {
      _actionId = actionId;
      _available = available;
      _reason = reason;
   }

   public String getActionId() {
      return _actionId;
   }

   public void setActionId(String actionId) {
      _actionId = actionId;
   }

   public boolean isAvailable() {
      return _available;
   }

   public void setAvailable(boolean available) {
      _available = available;
   }

   public String getReason() {
      return _reason;
   }

   public void setReason(String reason) {
      _reason = reason;
   }

   public MoRefData getTask() {
      return _task;
   }

   public void setTask(MoRefData task) {
      _task = task;
   }

   @Override
   public String toString() {
      return "ActionAvailabilityData {actionId = " + _actionId + ", available = " + _available
            + ", reason = " + _reason + ", task = " + _task + "}";
   }
}
