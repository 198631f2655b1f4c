/*
 * Holds one shared JAXB context and one StAX input factory, both built once when the class is
 * first loaded, and uses them to read XML into the import/export configurable types. The context
 * is given the wrapper type and every configurable class it may contain, including the
 * Gnr-specific subclasses. unmarshal opens a stream reader over the caller's input, makes a new
 * Unmarshaller for each call, and returns the value of the element read as the requested class.
 * getJaxbContext exposes the same context so that other code can work with exactly the same set of
 * bound types.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr;

import com.ctc.wstx.stax.WstxInputFactory;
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
import com.vmware.srm.client.impex.configurables.groups.IeSpProtectionGroup;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroupFaultDomain;
import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroupReplicationGroup;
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
import com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool.IeResourcePool;
import com.vmware.srm.client.impex.configurables.plans.IeCalloutSpec;
import com.vmware.srm.client.impex.configurables.plans.IeRecoveryPlan;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.IeGnrSpProtectionGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.IeGnrVmProtectionGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.IeReplicatedRdm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDatastoreGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDgRdm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.datastoreGroup.IeDgVm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.replicatedDatastore.IeReplicatedDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.protection.replicatedDatastore.IeReplicatedDatastoreExtent;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.IeStringIds;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryNfsDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryProtectedDsInfo;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryRootResourcePoolInfo;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeRecoveryVmfsDatastore;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore.IeTagCategoryInfo;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.rdm.IeRecoveryRdm;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.hbr.IeHbrDetails;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg.IeSpConsistencyGroupInfo;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.vvol.IeVvolVmDetails;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrComputeResource;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrResourcePool;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.inventory.datacenter.IeGnrVirtualMachine;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class JaxbGnrContextLoader {
    /**
     * JAXBContext is thread-safe, so one instance is shared by every caller. Unmarshallers made
     * from it are not shared; see unmarshal.
     */
    private static final JAXBContext JAXB_CONTEXT;
    private static final XMLInputFactory XML_INPUT_FACTORY;

    static {
        // The Woodstox factory is used directly rather than XMLInputFactory.newInstance(), so the
        // StAX implementation does not depend on what happens to be on the classpath.
        XML_INPUT_FACTORY = WstxInputFactory.newInstance();

        /*       Defense against xml attacks           */
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        // If the context cannot be built, the RuntimeException escapes the static initializer as
        // an ExceptionInInitializerError. After that, every later use of the class fails with
        // NoClassDefFoundError rather than retrying.
        try {
            // JAXB only binds the classes passed here and those it can reach from their fields. A
            // subtype that appears only through a base-class field, such as IeGnrVirtualMachine
            // for IeVirtualMachine, must be listed here to be recognised. Any new configurable
            // type has to be added to this list.
            JAXB_CONTEXT = JAXBContext.newInstance(
                GnrConfigurablesWrapper.class,
                Summary.class,
                IeArrayManager.class,
                IeArrayPair.class,
                IeConnectionSpec.class,
                IeKeyValue.class,
                IeStorageAdapter.class,
                IeReplicationSoftware.class,
                IeRecoveryCommand.class,
                IeRecoveryPrompt.class,
                IeFolder.class,
                IeInventory.class,
                IeInventoryFolder.class,
                IeInventoryTree.class,
                IeDatacenter.class,
                IeDatastore.class,
                IeNetwork.class,
                IeDistributedVirtualPortgroup.class,
                IeVirtualMachine.class,
                IeGnrVirtualMachine.class,
                IeComputeResource.class,
                IeGnrComputeResource.class,
                IeResourcePool.class,
                IeGnrResourcePool.class,
                IeHost.class,
                IeProtectionGroup.class,
                IeSpProtectionGroup.class,
                IeGnrVmProtectionGroup.class,
                IeDatastoreGroup.class,
                IeDgVm.class,
                IeDgRdm.class,
                IeReplicatedDatastore.class,
                IeReplicatedDatastoreExtent.class,
                IeReplicatedRdm.class,
                IeGnrSpProtectionGroup.class,
                IeSpConsistencyGroupInfo.class,
                IeRecoveryDatastore.class,
                IeRecoveryNfsDatastore.class,
                IeRecoveryVmfsDatastore.class,
                IeRecoveryProtectedDsInfo.class,
                IeTagCategoryInfo.class,
                IeRecoveryRootResourcePoolInfo.class,
                IeRecoveryRdm.class,
                IeStringIds.class,
                IeVvolVmDetails.class,
                IeHbrDetails.class,
                IeVmProtectionGroupFaultDomain.class,
                IeVmProtectionGroupReplicationGroup.class,
                IeRecoveryPlan.class,
                IeCalloutSpec.class
            );
        } catch (JAXBException e) {
            throw new RuntimeException("Could not construct JAXBContext.", e);
        }
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private JaxbGnrContextLoader() {
    }

    public static <T> T unmarshal(
        final InputStream xmlFile,
        Class<? extends T> rootClass)
            throws XMLStreamException, JAXBException {
        XMLStreamReader xsr = createXMLStreamReader(xmlFile);
        try {
            // A fresh Unmarshaller is created for each call because Unmarshaller is not
            // thread-safe, while the shared context is.
            Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
            return unmarshaller.unmarshal(xsr, rootClass).getValue();
        } finally {
            // Closing the stream reader releases the reader's own resources but not the underlying
            // InputStream, which the caller still owns and must close. The finally block also runs
            // when unmarshalling throws.
            xsr.close();
        }
    }

    /**
     * Returns the same static context used by unmarshal, so marshallers made from it bind exactly
     * the same types.
     */
    public static JAXBContext getJaxbContext() {
        return JAXB_CONTEXT;
    }

    private static XMLStreamReader createXMLStreamReader(final InputStream xmlFile)
            throws XMLStreamException {
        // Every reader comes from the shared factory, so each one has external entity support
        // turned off by the property set when the class is loaded.
        return XML_INPUT_FACTORY.createXMLStreamReader(xmlFile);
    }
}
