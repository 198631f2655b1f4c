/*
 * Holds a VM's startup options in the split minutes-and-seconds form that an editor binds to,
 * along with the defaults used when no value is given. The four-argument constructor stores the
 * defaults first, then derives each on/off flag and its minutes/seconds pair from a total in
 * seconds. The retrieve methods go the other way: they recombine the pair into seconds through
 * TimeUtils, or yield 0 when the matching flag is off.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.TimeUtils;

public class StartupActionSettings {
   private boolean _waitForTools;
   private int _powerOnTimeoutMinutes;
   private int _powerOnTimeoutSeconds;

   private boolean _hasAdditionalDelay;
   private int _delayMinutes;
   private int _delaySeconds;

   private int _defaultPowerOnTimeout;
   private int _defaultPowerOnDelay;


   /**
    * All fields stay zero or false, so both retrieve methods return 0 until the setters run.
    */
   public StartupActionSettings() {
   }

   /**
    * The defaults are assigned first because both init methods read them as their fallback total.
    */
   public StartupActionSettings(Integer powerOnTimeoutSeconds, Integer powerOnDelaySeconds, int defaultPowerOnTimeout, int defaultPowerOnDelay) {
      _defaultPowerOnTimeout = defaultPowerOnTimeout;
      _defaultPowerOnDelay = defaultPowerOnDelay;

      initPowerOnTimeout(powerOnTimeoutSeconds);
      initAdditionalDelay(powerOnDelaySeconds);
   }

   public boolean getWaitForTools() {
      return _waitForTools;
   }

   public void setWaitForTools(boolean value) {
      _waitForTools = value;
   }

   public int getPowerOnTimeoutMinutes() {
      return _powerOnTimeoutMinutes;
   }

   public void setPowerOnTimeoutMinutes(int powerOnTimeoutMinutes) {
      _powerOnTimeoutMinutes = powerOnTimeoutMinutes;
   }

   public int getPowerOnTimeoutSeconds() {
      return _powerOnTimeoutSeconds;
   }

   public void setPowerOnTimeoutSeconds(int powerOnTimeoutSeconds) {
      _powerOnTimeoutSeconds = powerOnTimeoutSeconds;
   }

   public boolean getHasAdditionalDelay() {
      return _hasAdditionalDelay;
   }

   public void setHasAdditionalDelay(boolean value) {
      _hasAdditionalDelay = value;
   }

   public int getDelayMinutes() {
      return _delayMinutes;
   }

   public void setDelayMinutes(int delayMinutes) {
      _delayMinutes = delayMinutes;
   }

   public int getDelaySeconds() {
      return _delaySeconds;
   }

   public void setDelaySeconds(int delaySeconds) {
      _delaySeconds = delaySeconds;
   }

   public int getDefaultPowerOnTimeout() {
      return _defaultPowerOnTimeout;
   }

   public void setDefaultPowerOnTimeout(int defaultPowerOnTimeout) {
      _defaultPowerOnTimeout = defaultPowerOnTimeout;
   }

   public int getDefaultPowerOnDelay() {
      return _defaultPowerOnDelay;
   }

   public void setDefaultPowerOnDelay(int defaultPowerOnDelay) {
      _defaultPowerOnDelay = defaultPowerOnDelay;
   }

   public Integer retrievePowerOnTimeoutInSeconds() {
      // While the flag is off, the minute and second fields keep their values; only the returned
      // total is forced to 0.
      return _waitForTools ? TimeUtils.getTotalSeconds(_powerOnTimeoutMinutes, _powerOnTimeoutSeconds) : 0;
   }

   public Integer retrieveAdditionalDelayInSeconds() {
      return _hasAdditionalDelay ? TimeUtils.getTotalSeconds(_delayMinutes, _delaySeconds) : 0;
   }

   private void initPowerOnTimeout(Integer value) {
      // A null timeout means wait for tools, and so does any positive value. A non-null value of
      // zero or less sets the flag only when it equals the default: 0 with default 0 gives true,
      // and -1 with default 300 gives false.
      _waitForTools = value == null || value > 0 || value == _defaultPowerOnTimeout;
      int powerOnTimeoutInSeconds = adjustTimeout(value, _defaultPowerOnTimeout);

      _powerOnTimeoutMinutes = TimeUtils.getWholeMinutes(powerOnTimeoutInSeconds);
      _powerOnTimeoutSeconds = TimeUtils.getRemainingSeconds(powerOnTimeoutInSeconds);
   }

   private void initAdditionalDelay(Integer value) {
      // Unlike the timeout, a null delay turns the delay off; only a positive value turns it on.
      _hasAdditionalDelay = value != null && value > 0;
      int additionalDelayInSeconds = adjustTimeout(value, _defaultPowerOnDelay);

      _delayMinutes = TimeUtils.getWholeMinutes(additionalDelayInSeconds);
      _delaySeconds = TimeUtils.getRemainingSeconds(additionalDelayInSeconds);
   }

   /**
    * Null or non-positive input falls back to the default, so 0 with default 300 gives 300, while
    * 45 stays 45.
    */
   private int adjustTimeout(Integer powerOnTimeoutInSeconds, int defaultValue) {
      return powerOnTimeoutInSeconds != null ? powerOnTimeoutInSeconds > 0 ? powerOnTimeoutInSeconds : defaultValue : defaultValue;
   }
}
