/*
 * Describes how a VM is shut down: whether the guest OS is shut down, and a timeout kept as whole
 * minutes plus leftover seconds that retrieveTimeoutInSeconds turns back into a total.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.TimeUtils;

public class ShutdownActionSettings {
   private boolean _shutdownGuest;
   private int _timeoutMinutes;
   private int _timeoutSeconds;

   public ShutdownActionSettings() {
   }

   public ShutdownActionSettings(boolean skipGuestShutdown, Integer timeoutSeconds, Integer defaultTimeout) {
      // Falls back to defaultTimeout when no explicit timeout is given. If both are null, unboxing
      // into the int throws a NullPointerException. TimeUtils then splits the chosen total into
      // the minute and second fields.
      int seconds = (timeoutSeconds == null) ? defaultTimeout : timeoutSeconds;
      _timeoutMinutes = TimeUtils.getWholeMinutes(seconds);
      _timeoutSeconds = TimeUtils.getRemainingSeconds(seconds);
      // Inverts the incoming flag, so skipGuestShutdown true stores _shutdownGuest false.
      _shutdownGuest = !skipGuestShutdown;
   }

   public boolean getShutdownGuest() {
      return _shutdownGuest;
   }

   public void setShutdownGuest(boolean shutdownGuest) {
      this._shutdownGuest = shutdownGuest;
   }

   public int getTimeoutMinutes() {
      return _timeoutMinutes;
   }

   public void setTimeoutMinutes(int timeoutMinutes) {
      this._timeoutMinutes = timeoutMinutes;
   }

   public int getTimeoutSeconds() {
      return _timeoutSeconds;
   }

   public void setTimeoutSeconds(int timeoutSeconds) {
      this._timeoutSeconds = timeoutSeconds;
   }

   /**
    * Recombines the two stored parts through TimeUtils. Changing either one through its setter
    * therefore changes the total returned here.
    */
   public Integer retrieveTimeoutInSeconds(){
      return TimeUtils.getTotalSeconds(_timeoutMinutes, _timeoutSeconds);
   }
}
