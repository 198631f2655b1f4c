/*
 * Stand-in for the monitoring host's adapter SDK: the base of an adapter. The host calls the on*
 * methods; what they report lands in the collect result (new resources, relationships, metrics,
 * state changes) and in the resource configs (state, status). The adapter cache holds the resources
 * the host accepted from earlier collections; a resource is new until the host accepts it.
 */
package com.integrien.alive.common.adapter3;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.common.l10n.LocalizedMsg;

public abstract class AdapterBase {

   protected CollectResult collectResult = new CollectResult();
   protected final AdapterCache adapterCache = new AdapterCache();
   protected final AdapterLoggerFactory adapterLoggerFactory = new AdapterLoggerFactory();
   /** Host side: the certificates the user accepted for the adapter instance, by name. */
   protected Map<String, CertificateConfig> certificateMap = new HashMap<>();
   private String _adapterKind;

   public AdapterBase(String instanceName, Integer instanceId) {
   }

   public abstract AdapterDescribe onDescribe();

   public abstract DiscoveryResult onDiscover(DiscoveryParam discParam);

   public abstract void onConfigure(ResourceStatus resStatus, ResourceConfig adapterInstResource);

   public abstract boolean onTest(TestParam testParam);

   public abstract void onCollect(ResourceConfig adapterInstResource, Collection<ResourceConfig> monitoringResources);

   public abstract String getConnectionURL(AdapterConfig adapterConfig);

   public boolean isResourceRenameAllowed() {
      return false;
   }

   public String getAdapterKind() {
      return _adapterKind;
   }

   /** Host side: the adapter kind the describe of the adapter names. */
   public void setAdapterKind(String adapterKind) {
      _adapterKind = adapterKind;
   }

   public Map<String, CertificateConfig> getCertificateMap() {
      return certificateMap;
   }

   /** Host side: the accepted resources. */
   public AdapterCache getAdapterCache() {
      return adapterCache;
   }

   /** Host side: starts an empty result for the next collection. */
   public CollectResult newCollectResult() {
      collectResult = new CollectResult();
      return collectResult;
   }

   public boolean isNewResource(ResourceKey key) {
      return getMonitoringResource(key) == null;
   }

   public ResourceConfig getMonitoringResource(ResourceKey key) {
      return adapterCache.get(key);
   }

   public void addMetricData(ResourceConfig resource, List<MetricData> metrics) {
      collectResult.addMetricData(resource.getResourceKey(), metrics);
   }

   public void changeResourceState(ResourceConfig resource, DiscoveryResult.StateChangeEnum state) {
      collectResult.changeResourceState(resource.getResourceKey(), state);
   }

   public void setResourceStatus(ResourceConfig resource, LocalizedMsg message,
         CommonConstants.ResourceStatusEnum status) {
      resource.setResourceStatus(status, message);
   }
}
