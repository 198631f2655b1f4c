/*
 * Stand-in for the monitoring host's adapter SDK: a resource as the host holds it: its key (whose
 * identifiers are the resource's), the id the host gave it, its credential (adapter instances) and
 * the state and status the adapter reported.
 */
package com.integrien.alive.common.adapter3.config;

import java.util.List;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.common.l10n.LocalizedMsg;

public class ResourceConfig {

   private final ResourceKey _key;
   private Integer _resourceId;
   private CredentialConfig _credential;
   private CommonConstants.ResourceStateEnum _state;
   private CommonConstants.ResourceStatusEnum _status;
   private LocalizedMsg _statusMessage;

   public ResourceConfig(ResourceKey key) {
      _key = key;
   }

   public ResourceKey getResourceKey() {
      return _key;
   }

   public String getResourceName() {
      return _key.getResourceName();
   }

   public List<ResourceIdentifierConfig> getResourceIdentifiers() {
      return _key.getIdentifiers();
   }

   public Integer getResourceId() {
      return _resourceId;
   }

   public void setResourceId(Integer resourceId) {
      _resourceId = resourceId;
   }

   public CredentialConfig getResourceCredential() {
      return _credential;
   }

   public void setResourceCredential(CredentialConfig credential) {
      _credential = credential;
   }

   public CommonConstants.ResourceStateEnum getState() {
      return _state;
   }

   public void setState(CommonConstants.ResourceStateEnum state) {
      _state = state;
   }

   public CommonConstants.ResourceStatusEnum getResourceStatus() {
      return _status;
   }

   public LocalizedMsg getResourceStatusMessage() {
      return _statusMessage;
   }

   public void setResourceStatus(CommonConstants.ResourceStatusEnum status, LocalizedMsg message) {
      _status = status;
      _statusMessage = message;
   }
}
