/*
 * Reads exported configuration XML back into the configurable object graph. Once per class load, a
 * static initializer builds a Woodstox StAX input factory that will not resolve external entities,
 * and a single JAXB context that covers the wrapper, the summary and every configurable type; all
 * callers share both. Each call to unmarshal takes a fresh stream reader from that factory and a
 * fresh unmarshaller from that context. getJaxbContext hands the same context to code that needs
 * it for other JAXB work.
 */
package com.vmware.srm.client.impex.tool;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeAdvancedSetting;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeBooleanAdvancedSetting;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeIntegerAdvancedSetting;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeLongAdvancedSetting;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeSiteAdvancedSettings;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeStringAdvancedSetting;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayManager;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayPair;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeConnectionSpec;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeKeyValue;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeReplicationSoftware;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeStorageAdapter;
import com.vmware.srm.client.impex.configurables.basicInfo.Summary;
import com.vmware.srm.client.impex.configurables.common.IeRecoveryCommand;
import com.vmware.srm.client.impex.configurables.common.IeRecoveryPrompt;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.groups.IeProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeSrmConfigVmProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroupFaultDomain;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroupProperties;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroupReplicationGroup;
import com.vmware.srm.client.impex.configurables.groups.recovery.IeRecoveryLocationSettings;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.IeDeviceBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.IeDeviceInfo;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator.IeDatastoreLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator.IeExistingDatastoreLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.datastoreLocator.IeHbrDatastoreLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.diskBacking.IeDiskBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.diskBacking.IeRdmBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking.IeCreateOptions;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking.IeDirectoryLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking.IeFileDeviceBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.hbrBacking.IeHbrBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking.IeExNetworkDeviceBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking.IeNetworkDeviceBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking.IeVxwNetworkDeviceBackingLocator;
import com.vmware.srm.client.impex.configurables.inventory.IeInventory;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryFolder;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryTree;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDatacenter;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDatastore;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeDistributedVirtualPortgroup;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeHost;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeNetwork;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.IeComputeResource;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.computeRes.IeSrmConfigComputeResource;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeResourcePool;
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeSrmConfigResourcePool;
import com.vmware.srm.client.impex.configurables.mappings.IeFolderMapping;
import com.vmware.srm.client.impex.configurables.mappings.IeIPCustomizationRule;
import com.vmware.srm.client.impex.configurables.mappings.IeMapping;
import com.vmware.srm.client.impex.configurables.mappings.IeMappings;
import com.vmware.srm.client.impex.configurables.mappings.IeNetworkMapping;
import com.vmware.srm.client.impex.configurables.mappings.IeResourceMapping;
import com.vmware.srm.client.impex.configurables.mappings.IeRuleIPSettings;
import com.vmware.srm.client.impex.configurables.mappings.IeStorageProfileMapping;
import com.vmware.srm.client.impex.configurables.placeholderDatastores.IePlaceholderDatastores;
import com.vmware.srm.client.impex.configurables.plans.IeCalloutSpec;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.impex.configurables.vmSettings.IeIPSettings;
import com.vmware.srm.client.impex.configurables.vmSettings.IeNicInfo;
import com.vmware.srm.client.impex.configurables.vmSettings.IeVmSettings;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class creates the JAXB context which is generated using all the
 * different types of configurables that will be exported.
 */
public final class JaxbContextLoader {

   /**
    * One factory serves every reader. It is configured in the static initializer before any reader
    * is created, so every reader gets the external-entity setting.
    */
   private static final XMLInputFactory XML_INPUT_FACTORY;

   /**
    * Built once and never replaced. A JAXB context is costly to create and may be shared, while
    * the unmarshallers made from it are created per call.
    */
   private static final JAXBContext JAXB_CONTEXT;

   // Static initializer which disables external entities
   static {
      XML_INPUT_FACTORY = WstxInputFactory.newInstance();
      // This must be set before createXMLStreamReader is first called. Readers then leave external
      // entity references unresolved instead of fetching their content.
      XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

      JAXBContext context = null;

      // Every class that can appear in a document has to be reachable from this list. JAXB follows
      // the field types of the listed classes but does not find subclasses by itself, so a type
      // that only appears as a subtype of a declared field type must be named here. A new
      // configurable type needs adding to this call.
      try {
         // @formatter:off
         context = JAXBContext.newInstance(
               ConfigurablesWrapper.class, Summary.class,
               IeAdvancedSetting.class, IeSiteAdvancedSettings.class, IeLongAdvancedSetting.class,
               IeIntegerAdvancedSetting.class, IeBooleanAdvancedSetting.class,
               IeStringAdvancedSetting.class, IeArrayManager.class, IeArrayPair.class,
               IeConnectionSpec.class, IeKeyValue.class, IeStorageAdapter.class,
               IeReplicationSoftware.class, IeRecoveryCommand.class, IeRecoveryPrompt.class,
               IeFolder.class, IeInventory.class, IeInventoryFolder.class, IeInventoryTree.class,
               IeDatacenter.class, IeDatastore.class, IeNetwork.class,
               IeDistributedVirtualPortgroup.class, IeVirtualMachine.class, IeComputeResource.class,
               IeSrmConfigComputeResource.class, IeResourcePool.class, IeSrmConfigResourcePool.class,
               IeHost.class, IeMappings.class, IeMapping.class, IeFolderMapping.class,
               IeIPCustomizationRule.class, IeRuleIPSettings.class, IeNetworkMapping.class,
               IeResourceMapping.class, IeStorageProfileMapping.class, IePlaceholderDatastores.class,
               IeProtectionGroup.class, IeSrmConfigVmProtectionGroup.class,
               IeVmProtectionGroupProperties.class, IeRecoveryLocationSettings.class,
               IeDeviceBackingLocator.class, IeDatastoreLocator.class, IeCreateOptions.class,
               IeDirectoryLocator.class, IeDeviceInfo.class, IeDiskBackingLocator.class,
               IeFileDeviceBackingLocator.class, IeHbrBackingLocator.class,
               IeNetworkDeviceBackingLocator.class, IeExistingDatastoreLocator.class,
               IeHbrDatastoreLocator.class, IeRdmBackingLocator.class,
               IeVxwNetworkDeviceBackingLocator.class, IeExNetworkDeviceBackingLocator.class,
               IeVmProtectionGroupFaultDomain.class, IeVmProtectionGroupReplicationGroup.class,
               IeRecoveryPlan.class, IeCalloutSpec.class,
               IeVmSettings.class, IeIPSettings.class, IeNicInfo.class);
         // @formatter:on
      } catch (JAXBException e) {
         // Thrown from a static initializer, this surfaces as ExceptionInInitializerError on first
         // use of the class, and later uses fail with NoClassDefFoundError. A single bad mapping
         // therefore stops every import and export that goes through this loader.
         throw new RuntimeException("Could not construct JAXBContext.", e);
      }

      // The local is copied into the final field only after the try succeeds, so the field is
      // written exactly once.
      JAXB_CONTEXT = context;
   }

   /**
    * Static members only; no instances are made.
    */
   private JaxbContextLoader() {
   }

   /**
    * Reads one XML document from inputStream and returns its root as declaredType. The
    * declared-type overload binds the root element to declaredType, so the root needs no matching
    * root-element annotation, and getValue strips the JAXBElement wrapper. Parse errors propagate
    * as XMLStreamException and binding errors as JAXBException.
    */
   public static <T> T unmarshal(
         final InputStream inputStream,
         final Class<? extends T> declaredType)
         throws XMLStreamException, JAXBException {
      final XMLStreamReader xmlStreamReader = createXMLStreamReader(inputStream);
      try {
         // A new unmarshaller is created per call because unmarshallers are not meant to be shared
         // between threads, while the context may be.
         return JAXB_CONTEXT.createUnmarshaller().unmarshal(xmlStreamReader, declaredType).getValue();
      } finally {
         // Runs on success and on failure so the reader's resources are freed. Closing an
         // XMLStreamReader does not close the underlying input source, so the caller still owns
         // inputStream and must close it.
         xmlStreamReader.close();
      }
   }

   /**
    * Every call returns the same context instance, the one built at class load.
    */
   public static JAXBContext getJaxbContext() {
      return JAXB_CONTEXT;
   }

   /**
    * Kept private so that every reader used by unmarshal comes from the factory configured above.
    */
   private static XMLStreamReader createXMLStreamReader(
         final InputStream inputStream)
         throws XMLStreamException {
      return XML_INPUT_FACTORY.createXMLStreamReader(inputStream);
   }
}
