/* Stand-in for the vmodl bindings: the service registrations of a lookup service. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;
import java.net.URI;

public interface ServiceRegistration extends ManagedObject {

   Info[] list(Filter filter);

   void list(Filter filter, Future<Info[]> result);

   void create(String serviceId, CreateSpec spec, Future<Void> result);

   void delete(String serviceId, Future<Void> result);

   /** Selects registrations; unset fields match everything. */
   public static class Filter extends DataObjectImpl {

      private String siteId;
      private ServiceType serviceType;
      private Boolean searchAllSsoDomains;
      private String serviceId;
      private String nodeId;
      private EndpointType endpointType;

      public Filter() {
      }

      public Filter(String serviceId, String nodeId, ServiceType serviceType, EndpointType endpointType) {
         this.serviceId = serviceId;
         this.nodeId = nodeId;
         this.serviceType = serviceType;
         this.endpointType = endpointType;
      }

      public String getSiteId() {
         return siteId;
      }

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public Boolean getSearchAllSsoDomains() {
         return searchAllSsoDomains;
      }

      public void setSearchAllSsoDomains(Boolean searchAllSsoDomains) {
         this.searchAllSsoDomains = searchAllSsoDomains;
      }

      public String getServiceId() {
         return serviceId;
      }

      public void setServiceId(String serviceId) {
         this.serviceId = serviceId;
      }

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }
   }

   /** A registration as listed. */
   public static class Info extends DataObjectImpl {

      public String serviceId;
      private String serviceVersion;
      private String serviceNameDefault;
      public String serviceNameResourceKey;
      public String serviceDescriptionResourceKey;
      private String siteId;
      private String nodeId;
      private String ownerId;
      private ServiceType serviceType;
      private Attribute[] serviceAttributes;
      private Endpoint[] serviceEndpoints;

      public String getServiceId() {
         return serviceId;
      }

      public void setServiceId(String serviceId) {
         this.serviceId = serviceId;
      }

      public String getServiceVersion() {
         return serviceVersion;
      }

      public void setServiceVersion(String serviceVersion) {
         this.serviceVersion = serviceVersion;
      }

      public String getServiceNameDefault() {
         return serviceNameDefault;
      }

      public void setServiceNameDefault(String serviceNameDefault) {
         this.serviceNameDefault = serviceNameDefault;
      }

      public String getSiteId() {
         return siteId;
      }

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      public String getOwnerId() {
         return ownerId;
      }

      public void setOwnerId(String ownerId) {
         this.ownerId = ownerId;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public Attribute[] getServiceAttributes() {
         return serviceAttributes;
      }

      public void setServiceAttributes(Attribute[] serviceAttributes) {
         this.serviceAttributes = serviceAttributes;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }

      public void setServiceEndpoints(Endpoint[] serviceEndpoints) {
         this.serviceEndpoints = serviceEndpoints;
      }
   }

   /** The kind of a registered service. */
   public static class ServiceType extends DataObjectImpl {

      private String product;
      private String type;

      public ServiceType() {
      }

      public ServiceType(String product, String type) {
         this.product = product;
         this.type = type;
      }

      public String getProduct() {
         return product;
      }

      public void setProduct(String product) {
         this.product = product;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   /** A key and value attached to a registration. */
   public static class Attribute extends DataObjectImpl {

      public String key;
      public String value;

      public Attribute() {
      }

      public Attribute(String key, String value) {
         this.key = key;
         this.value = value;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getValue() {
         return value;
      }

      public void setValue(String value) {
         this.value = value;
      }
   }

   /** The kind of an endpoint. */
   public static class EndpointType extends DataObjectImpl {

      private String protocol;
      private String type;

      public EndpointType() {
      }

      public EndpointType(String protocol, String type) {
         this.protocol = protocol;
         this.type = type;
      }

      public String getProtocol() {
         return protocol;
      }

      public void setProtocol(String protocol) {
         this.protocol = protocol;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   /** An address at which a registered service answers, with the certificates it presents. */
   public static class Endpoint extends DataObjectImpl {

      private URI url;
      private EndpointType endpointType;
      private String[] sslTrust;

      public URI getUrl() {
         return url;
      }

      public void setUrl(URI url) {
         this.url = url;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }

      public String[] getSslTrust() {
         return sslTrust;
      }

      public void setSslTrust(String[] sslTrust) {
         this.sslTrust = sslTrust;
      }
   }

   /** A new registration. */
   public static class CreateSpec extends DataObjectImpl {

      private String serviceVersion;
      private String nodeId;
      private ServiceType serviceType;
      private String serviceNameResourceKey;
      private String serviceDescriptionResourceKey;
      private String ownerId;
      private Attribute[] serviceAttributes;
      private Endpoint[] serviceEndpoints;

      public String getServiceVersion() {
         return serviceVersion;
      }

      public void setServiceVersion(String serviceVersion) {
         this.serviceVersion = serviceVersion;
      }

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public String getServiceNameResourceKey() {
         return serviceNameResourceKey;
      }

      public void setServiceNameResourceKey(String serviceNameResourceKey) {
         this.serviceNameResourceKey = serviceNameResourceKey;
      }

      public String getServiceDescriptionResourceKey() {
         return serviceDescriptionResourceKey;
      }

      public void setServiceDescriptionResourceKey(String serviceDescriptionResourceKey) {
         this.serviceDescriptionResourceKey = serviceDescriptionResourceKey;
      }

      public String getOwnerId() {
         return ownerId;
      }

      public void setOwnerId(String ownerId) {
         this.ownerId = ownerId;
      }

      public Attribute[] getServiceAttributes() {
         return serviceAttributes;
      }

      public void setServiceAttributes(Attribute[] serviceAttributes) {
         this.serviceAttributes = serviceAttributes;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }

      public void setServiceEndpoints(Endpoint[] serviceEndpoints) {
         this.serviceEndpoints = serviceEndpoints;
      }
   }
}
