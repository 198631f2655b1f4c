/*
 * Carries one recovery plan for XML export and import as a RecoveryPlan element, with its
 * protection groups, network mappings, callout specs and VM keys held as lists. The constructor
 * seeds only the name and description from the vmodl plan info. Every other field starts unset and
 * has to be filled through its setter before marshalling. propOrder fixes the child element order
 * and lists every bound property, so a new property has to be added there as well.
 */
package com.vmware.srm.client.impex.configurables.plans;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.mappings.IeTestNetworkMapping;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.NoArgsConstructor;

import org.apache.commons.collections.CollectionUtils;

@XmlType(propOrder = {"name", "description", "protectionGroups", "recoverySiteLocal", "networks", "calloutSpecs",
   "keyedVms"})
@XmlRootElement(name = "RecoveryPlan")
@NoArgsConstructor
public class IeRecoveryPlan extends Configurable {

   private static final long serialVersionUID = 1L;
   private String name;
   private String description;
   private List<String> protectionGroups;
   // Primitive, so it defaults to false and is always written as an element, unlike the optional
   // fields.
   private boolean recoverySiteLocal;
   private List<IeTestNetworkMapping> networks;
   private List<IeCalloutSpec> calloutSpecs;
   private List<String> keyedVms;


   // planInfo must be non-null. protectionGroups, networks, calloutSpecs and keyedVms stay null
   // and recoverySiteLocal stays false until their setters are called.
   public IeRecoveryPlan(RecoveryPlan.Info planInfo) {
      this.name = planInfo.name;
      this.description = planInfo.description;
   }

   @XmlElement(required = false)
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @XmlElement(required = false)
   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   @XmlElement(required = false, nillable = true)
   public List<String> getProtectionGroups() {
      return protectionGroups;
   }

   public void setProtectionGroups(List<String> protectionGroups) {
      this.protectionGroups = protectionGroups;
   }

   public boolean isRecoverySiteLocal() {
      return recoverySiteLocal;
   }

   public void setRecoverySiteLocal(boolean recoverySiteLocal) {
      this.recoverySiteLocal = recoverySiteLocal;
   }

   @XmlElementRef(required = false)
   public List<IeTestNetworkMapping> getNetworks() {
      return networks;
   }

   public void setNetworks(List<IeTestNetworkMapping> networks) {
      this.networks = networks;
   }

   // The specs are nested under a callouts wrapper element. An empty list is returned as null, so
   // the wrapper is left out rather than written empty.
   @XmlElementRef(required = false)
   @XmlElementWrapper(name = "callouts")
   public List<IeCalloutSpec> getCalloutSpecs() {
      if (CollectionUtils.isEmpty(calloutSpecs)) {
         return null;
      } else {
         return calloutSpecs;
      }
   }

   public void setCalloutSpecs(List<IeCalloutSpec> calloutSpecs) {
      this.calloutSpecs = calloutSpecs;
   }

   @XmlElement(required = false, nillable = true)
   public List<String> getKeyedVms() {
      return keyedVms;
   }

   public void setKeyedVms(List<String> keyedVms) {
      this.keyedVms = keyedVms;
   }
}
