/*
 * Holds the per-VM recovery settings exported from and imported into a recovery plan: priority,
 * shutdown and power timing, dependencies, final power state, pre- and post-power-on callouts, and
 * IP customization for both sites as arrays of IeNicInfo. The primitive flags and the priority are
 * always written. The Integer, Boolean, enum, list and array fields can be left null to omit them.
 * Some XML element names differ from the Java property names, so read the XML and the getter
 * annotations together when mapping files by hand.
 */
package com.vmware.srm.client.impex.configurables.vmSettings;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.common.IeRecoveryCallout;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;

@XmlType(propOrder = { "id", "recoveryPriority", "skipGuestShutdown", "powerOffTimeout", "powerOnTimeout",
   "powerOnDelay", "customizationTimeout", "dependentVms", "allowMigration", "finalPowerState",
   "prePowerOnRecoveryCallouts", "postPowerOnRecoveryCallouts", "customizeIpSettings", "useIPSubnetMapping",
   "protectedSiteNetworkInfo", "recoverySiteNetworkInfo"})
@XmlRootElement(name = "VMSettings")
public class IeVmSettings extends Configurable {

   private static final long serialVersionUID = 1L;

   // Written by constant name, so the finalPowerState element holds poweredOff, poweredOn or
   // suspended.
   public enum PowerState {
      poweredOff,
      poweredOn,
      suspended
   }

   private String id;
   // Primitive, so it is always written and reads as 0 when absent. No range is checked here.
   private int recoveryPriority;
   private boolean skipGuestShutdown;
   // The timeouts and the delay are Integer, so an unset value stays null and is omitted, which
   // tells it apart from an explicit 0.
   private Integer powerOffTimeout;
   private Integer powerOnTimeout;
   private Integer powerOnDelay;
   private Integer customizationTimeout;
   // Written as one dependentVms element per entry; a null list leaves them all out.
   private List<String> dependentVms;
   private boolean allowMigration;
   private PowerState finalPowerState;
   private List<IeRecoveryCallout> prePowerOnRecoveryCallouts;
   private List<IeRecoveryCallout> postPowerOnRecoveryCallouts;

   // customizeIpSettings is a primitive and is always written. useIPSubnetMapping is a Boolean
   // that may be null, and is then left out.
   private boolean customizeIpSettings;
   private Boolean useIPSubnetMapping;

   private IeNicInfo[] protectedSiteNetworkInfo;
   private IeNicInfo[] recoverySiteNetworkInfo;


   @XmlElement(name = "protectedSiteNetworkInfo", required = false, nillable = true)
   public IeNicInfo[] getProtectedSiteNetworkInfo() {
      return protectedSiteNetworkInfo;
   }

   public void setProtectedSiteNetworkInfo(IeNicInfo[] protectedSiteNetworkInfo) {
      this.protectedSiteNetworkInfo = protectedSiteNetworkInfo;
   }

   // Written as recoveryInfo, not recoverySiteNetworkInfo. propOrder still lists the Java property
   // name, and each adapter becomes one repeated recoveryInfo element.
   @XmlElement(name = "recoveryInfo", required = false)
   public IeNicInfo[] getRecoverySiteNetworkInfo() {
      return recoverySiteNetworkInfo;
   }

   public void setRecoverySiteNetworkInfo(IeNicInfo[] recoverySiteNetworkInfo) {
      this.recoverySiteNetworkInfo = recoverySiteNetworkInfo;
   }


   // The element is spelled customizeIPSettings with a capital IP, while the property is
   // customizeIpSettings. XML that uses the property spelling does not bind to this field.
   @XmlElement(name = "customizeIPSettings")
   public boolean isCustomizeIpSettings() {
      return customizeIpSettings;
   }

   public void setCustomizeIpSettings(boolean customizeIpSettings) {
      this.customizeIpSettings = customizeIpSettings;
   }

   @XmlElement(required = false)
   public Boolean getUseIPSubnetMapping() {
      return useIPSubnetMapping;
   }

   public void setUseIPSubnetMapping(Boolean useIPSubnetMapping) {
      this.useIPSubnetMapping = useIPSubnetMapping;
   }

   // Wrapped in a prePowerOnRecoveryCallouts element. An empty list is returned as null, so
   // neither the wrapper nor any callout is written.
   @XmlElementRef(required = false)
   @XmlElementWrapper(name = "prePowerOnRecoveryCallouts")
   public List<IeRecoveryCallout> getPrePowerOnRecoveryCallouts() {
      if (CollectionUtils.isEmpty(prePowerOnRecoveryCallouts)) {
         return null;
      } else {
         return prePowerOnRecoveryCallouts;
      }
   }

   public void setPrePowerOnRecoveryCallouts(List<IeRecoveryCallout> prePowerOnRecoveryCallouts) {
      this.prePowerOnRecoveryCallouts = prePowerOnRecoveryCallouts;
   }

   // Same rule as the pre-power-on list: an empty list becomes null and the wrapper is omitted, so
   // an empty list does not survive a round trip.
   @XmlElementRef(required = false)
   @XmlElementWrapper(name = "postPowerOnRecoveryCallouts")
   public List<IeRecoveryCallout> getPostPowerOnRecoveryCallouts() {
      if (CollectionUtils.isEmpty(postPowerOnRecoveryCallouts)) {
         return null;
      } else {
         return postPowerOnRecoveryCallouts;
      }
   }

   public void setPostPowerOnRecoveryCallouts(List<IeRecoveryCallout> postPowerOnRecoveryCallouts) {
      this.postPowerOnRecoveryCallouts = postPowerOnRecoveryCallouts;
   }

   @XmlElement(required = false)
   public PowerState getFinalPowerState() {
      return finalPowerState;
   }

   public void setFinalPowerState(PowerState finalPowerState) {
      this.finalPowerState = finalPowerState;
   }

   @XmlElement(required = false)
   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public int getRecoveryPriority() {
      return recoveryPriority;
   }

   public void setRecoveryPriority(int recoveryPriority) {
      this.recoveryPriority = recoveryPriority;
   }

   public boolean isSkipGuestShutdown() {
      return skipGuestShutdown;
   }

   public void setSkipGuestShutdown(boolean skipGuestShutdown) {
      this.skipGuestShutdown = skipGuestShutdown;
   }

   @XmlElement(type = Integer.class, required = false)
   public Integer getPowerOffTimeout() {
      return powerOffTimeout;
   }

   public void setPowerOffTimeout(Integer powerOfTimeout) {
      this.powerOffTimeout = powerOfTimeout;
   }

   @XmlElement(type = Integer.class, required = false)
   public Integer getPowerOnTimeout() {
      return powerOnTimeout;
   }

   public void setPowerOnTimeout(Integer powerOnTimeout) {
      this.powerOnTimeout = powerOnTimeout;
   }

   @XmlElement(type = Integer.class, required = false)
   public Integer getPowerOnDelay() {
      return powerOnDelay;
   }

   public void setPowerOnDelay(Integer powerOnDelay) {
      this.powerOnDelay = powerOnDelay;
   }

   @XmlElement(type = Integer.class, required = false)
   public Integer getCustomizationTimeout() {
      return customizationTimeout;
   }

   public void setCustomizationTimeout(Integer customizationTimeout) {
      this.customizationTimeout = customizationTimeout;
   }

   @XmlElement(required = false, nillable = true)
   public List<String> getDependentVms() {
      return dependentVms;
   }

   public void setDependentVms(List<String> dependentVms) {
      this.dependentVms = dependentVms;
   }

   public boolean isAllowMigration() {
      return allowMigration;
   }

   public void setAllowMigration(boolean allowMigration) {
      this.allowMigration = allowMigration;
   }
}
