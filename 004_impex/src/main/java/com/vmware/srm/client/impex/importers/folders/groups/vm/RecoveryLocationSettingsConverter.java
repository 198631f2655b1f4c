/*
 * Converts imported recovery location settings into the vmodl device descriptions stored on a
 * ProtectedVm.RecoveryLocationSettings. The flow runs from setRecoveryLocationSettings to
 * convertDeviceInfos, then to convertDeviceInfo for each device. That method picks a disk, file,
 * HBR or network converter by the locator's subtype. Datastore and network identifiers are
 * resolved to ManagedObjectReferences through the inventory lookup given to the constructor, which
 * is the only state the converters share. A device whose conversion throws is logged and dropped,
 * while an unresolved network is reported to the import context and the conversion goes on.
 * reconfigureNetworkDeviceBackingLocator reuses the network path to fill an existing locator in
 * place.
 */
package com.vmware.srm.client.impex.importers.folders.groups.vm;

import com.vmware.srm.client.impex.configurables.groups.IeVmProtectionGroupProperties;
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
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.fileBacking.IeVmFileLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.hbrBacking.IeHbrBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking.IeExNetworkDeviceBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking.IeNetworkDeviceBackingLocator;
import com.vmware.srm.client.impex.configurables.groups.recovery.deviceInfos.networkBacking.IeVxwNetworkDeviceBackingLocator;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.vimext.DatastoreLocator;
import com.vmware.vim.binding.dr.vimext.DeviceInfo;
import com.vmware.vim.binding.dr.vimext.DirectoryLocator;
import com.vmware.vim.binding.dr.vimext.DiskBackingLocator;
import com.vmware.vim.binding.dr.vimext.ExNetworkDeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.ExistingDatastoreLocator;
import com.vmware.vim.binding.dr.vimext.FileDeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.HbrBackingLocator;
import com.vmware.vim.binding.dr.vimext.HbrDatastoreLocator;
import com.vmware.vim.binding.dr.vimext.NetworkDeviceBackingLocator;
import com.vmware.vim.binding.dr.vimext.RdmBackingLocator;
import com.vmware.vim.binding.dr.vimext.VmFileLocator;
import com.vmware.vim.binding.dr.vimext.VxwNetworkDeviceBackingLocator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoveryLocationSettingsConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecoveryLocationSettingsConverter.class);

    /**
     * Inventory lookup that maps imported datastore and network identifiers to managed object
     * references; every datastore and network lookup in this class goes through it.
     */
    private final InventoryExtractor.InventoryLookup _inventory;

    public RecoveryLocationSettingsConverter(InventoryExtractor.InventoryLookup inventory) {
        _inventory = inventory;
    }

    /**
     * Fills recoverySettings from the group's imported settings. Each early return leaves the
     * protected device list as it was, so a group without settings, without device infos or with
     * no convertible device never overwrites it.
     */
    public void setRecoveryLocationSettings(ProtectedVm.RecoveryLocationSettings recoverySettings,
                                            IeVmProtectionGroupProperties properties) {

        IeRecoveryLocationSettings ieSettings = properties.getRecoverySettings();
        if (ieSettings == null) {
            LOGGER.debug("IeSettings are empty or null for id: '{}'.", properties.getId());
            return;
        }

        // Excluded device keys are copied before the device info check, so they are applied even
        // when the import carries no device infos.
        recoverySettings.setExcludedDeviceKey(ieSettings.getExcludedDevices());

        IeDeviceInfo[] ieDeviceInfos = ieSettings.getDeviceInfos();
        if (ieDeviceInfos == null) {
            LOGGER.debug("IeDeviceInfos are empty or null for id: '{}'.", properties.getId());
            return;
        }

        DeviceInfo[] deviceInfos = convertDeviceInfos(ieDeviceInfos, properties.getId());
        // The result is empty when every device was null or failed to convert, and in that case
        // the protected device list is not set.
        if (ArrayUtils.isEmpty(deviceInfos)) {
            LOGGER.debug("DeviceInfos are empty or null for id: '{}'.", properties.getId());
            return;
        }

        recoverySettings.setProtectedDevice(deviceInfos);
    }

    /**
     * Returns null for null input, and otherwise one DeviceInfo for each input that converts. For
     * example, with three inputs where the second names a datastore missing from the inventory,
     * the RuntimeException is caught, a warning is logged and the result has length 2.
     */
    public DeviceInfo[] convertDeviceInfos(IeDeviceInfo[] ieDeviceInfos, String ieVmPgId) {
        if (ieDeviceInfos == null) {
            LOGGER.debug("IeDeviceInfos are empty or null for id: '{}'.", ieVmPgId);
            return null;
        }
        DeviceInfo[] deviceInfos = Arrays.stream(ieDeviceInfos)
                .map(ieDeviceInfo -> {
                    try {
                        DeviceInfo deviceInfo = convertDeviceInfo(ieDeviceInfo);
                        if (deviceInfo != null) {
                            return deviceInfo;
                        }

                        LOGGER.debug("IeDeviceInfo is null for id: '{}'.", ieVmPgId);
                    } catch (Exception e) {
                        LOGGER.warn("Failed to create DeviceInfo", e);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .toArray(DeviceInfo[]::new);
        return deviceInfos;
    }

    /**
     * Configure the networkDeviceBackingLocator
     *
     * @param ieLocator Describes the backing of the device
     * @param networkLocatorToReconfigure the backing of the NetworkDevice
     */
    public void reconfigureNetworkDeviceBackingLocator(IeDeviceBackingLocator ieLocator,
            NetworkDeviceBackingLocator networkLocatorToReconfigure) {
        // The return value is discarded, so a null or unhandled ieLocator leaves the given locator
        // unchanged. The given locator must already be the vmodl subtype matching ieLocator (Vxw
        // or Ex), or the cast in configureNetworkDeviceBackingLocator throws ClassCastException.
        configureNetworkDeviceBackingLocator(ieLocator, networkLocatorToReconfigure);
    }

    /**
     * Always copies the key and picks the backing by the first matching locator subtype. A null or
     * unrecognised locator gives a DeviceInfo with only its key. A file locator without a file
     * location gives a null backing.
     */
    private DeviceInfo convertDeviceInfo(IeDeviceInfo ieDeviceInfo) {
        if (ieDeviceInfo == null) {
            return null;
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setKey(ieDeviceInfo.getKey());

        IeDeviceBackingLocator ieLocator = ieDeviceInfo.getLocator();
        if (ieLocator instanceof IeDiskBackingLocator) {
            deviceInfo.setBacking(convertDiskBackingLocator(ieLocator));
        } else if (ieLocator instanceof IeFileDeviceBackingLocator) {
            deviceInfo.setBacking(convertFileDeviceBackingLocator((IeFileDeviceBackingLocator) ieLocator));
        } else if (ieLocator instanceof IeHbrBackingLocator) {
            // The imported HBR locator carries no fields that are read, so an empty vmodl locator
            // is used.
            deviceInfo.setBacking(convertHbrBackingLocator());
        } else if (ieLocator instanceof IeNetworkDeviceBackingLocator) {
            deviceInfo.setBacking(convertNetworkDeviceBackingLocator(ieLocator));
        }
        return deviceInfo;
    }

    private DiskBackingLocator convertDiskBackingLocator(IeDeviceBackingLocator ieLocator) {

        // The RDM case is tested first, so it takes priority over the generic disk branch for any
        // locator that matches both.
        if (ieLocator instanceof IeRdmBackingLocator) {
            IeRdmBackingLocator rdmLocator = (IeRdmBackingLocator) ieLocator;

            RdmBackingLocator backingLocator = new RdmBackingLocator();

            IeDatastoreLocator[] ieDatastoreLocators = rdmLocator.getDatastoreLocators();
            DatastoreLocator[] datastoreLocators = getDatastoreLocators(ieDatastoreLocators);
            // Datastores stay unset when the imported list is null or none of its entries
            // converts, since an empty array is not applied.
            if (ArrayUtils.isNotEmpty(datastoreLocators)) {
                backingLocator.setDatastore(datastoreLocators);
            }

            return backingLocator;
        } else if (ieLocator instanceof IeDiskBackingLocator) {
            IeDiskBackingLocator ieDiskLocator = (IeDiskBackingLocator) ieLocator;

            DiskBackingLocator diskLocator = new DiskBackingLocator();

            IeDatastoreLocator[] ieDatastoreLocators = ieDiskLocator.getDatastoreLocators();
            DatastoreLocator[] datastoreLocators = getDatastoreLocators(ieDatastoreLocators);
            if (ArrayUtils.isNotEmpty(datastoreLocators)) {
                diskLocator.setDatastore(datastoreLocators);
            }

            return diskLocator;
        } else {
            // From convertDeviceInfo the argument has already passed an IeDiskBackingLocator
            // check, so on that path the second branch always matches.
            throw new IllegalStateException("Unexpected device locator type" + ieLocator);
        }
    }

    /**
     * Null in gives null out. Unhandled locator types are filtered away, but a datastore missing
     * from the inventory throws out of the stream and fails the whole device.
     */
    private DatastoreLocator[] getDatastoreLocators(IeDatastoreLocator[] ieDatastoreLocators) {
        if (ieDatastoreLocators == null) {
            LOGGER.debug("IeDatastoreLocators are null.");
            return null;
        }
        return Arrays.stream(ieDatastoreLocators)
                .map(this::convertDatastoreLocator)
                .filter(Objects::nonNull)
                .toArray(DatastoreLocator[]::new);
    }

    /**
     * Create options may be null without stopping the conversion, but a missing file locator makes
     * the whole backing null.
     */
    private FileDeviceBackingLocator convertFileDeviceBackingLocator(IeFileDeviceBackingLocator ieFileLocator) {
        FileDeviceBackingLocator fileLocator = new FileDeviceBackingLocator();

        IeCreateOptions ieCreateOptions = ieFileLocator.getCreateOptions();
        fileLocator.setCreateOptions(convertCreateOptions(ieCreateOptions));

        IeVmFileLocator ieVmFileLocator = ieFileLocator.getFileLocator();
        VmFileLocator vmFileLocator = convertVmFileLocator(ieVmFileLocator);
        if (vmFileLocator == null) {
            return null;
        }
        fileLocator.setLocation(vmFileLocator);

        return fileLocator;
    }

    private FileDeviceBackingLocator.CreateOptions convertCreateOptions(IeCreateOptions ieCreateOptions) {
        if (ieCreateOptions == null) {
            LOGGER.debug("IeCreateOptions is null.");
            return null;
        }

        long capacity = ieCreateOptions.getCapacity();
        return new FileDeviceBackingLocator.CreateOptions(capacity);
    }

    /**
     * The file name is copied unchanged, and the directory may end up null when the import has
     * none.
     */
    private VmFileLocator convertVmFileLocator(IeVmFileLocator ieVmFileLocator) {
        if (ieVmFileLocator == null) {
            LOGGER.debug("IeVmFileLocator is null.");
            return null;
        }

        VmFileLocator vmFileLocator = new VmFileLocator();
        vmFileLocator.setFileName(ieVmFileLocator.getFileName());
        IeDirectoryLocator ieDirectoryLocator = ieVmFileLocator.getDirectoryLocator();
        vmFileLocator.setDirectory(convertDirectoryLocator(ieDirectoryLocator));
        return vmFileLocator;
    }

    private DirectoryLocator convertDirectoryLocator(IeDirectoryLocator ieDirectoryLocator) {
        if (ieDirectoryLocator == null) {
            LOGGER.debug("IeDirectoryLocator is null");
            return null;
        }

        DirectoryLocator directoryLocator = new DirectoryLocator();

        directoryLocator.setPath(ieDirectoryLocator.getPath());
        IeDatastoreLocator ieDatastoreLocator = ieDirectoryLocator.getDatastoreLocator();
        // A single datastore is converted here, so a datastore missing from the inventory throws
        // just as it does in a list.
        directoryLocator.setDatastore(convertDatastoreLocator(ieDatastoreLocator));

        return directoryLocator;
    }

    /**
     * An HBR locator becomes an empty HbrDatastoreLocator, and an existing locator is resolved
     * through the inventory. Any other type gives null, which getDatastoreLocators filters out.
     */
    private DatastoreLocator convertDatastoreLocator(IeDatastoreLocator ieDatastoreLocator) {
        if (ieDatastoreLocator == null) {
            LOGGER.debug("IeDatastoreLocator is null.");
            return null;
        }

        if (ieDatastoreLocator instanceof IeHbrDatastoreLocator) {
            return new HbrDatastoreLocator();
        } else if (ieDatastoreLocator instanceof IeExistingDatastoreLocator) {
            IeExistingDatastoreLocator existingDatastoreLocator = (IeExistingDatastoreLocator) ieDatastoreLocator;

            String datastore = existingDatastoreLocator.getDatastore();
            // The imported datastore string is the key into the inventory lookup, and the resolved
            // reference is what the vmodl locator carries.
            ManagedObjectReference datastoreMoRef = _inventory.get(datastore);
            if (datastoreMoRef == null) {
                // Unlike an unresolved network, which is only reported, a missing datastore fails
                // the device, and convertDeviceInfos then drops it.
                throw new RuntimeException("Unable to find datastore: " + datastore);
            }

            return new ExistingDatastoreLocator(datastoreMoRef);
        }

        LOGGER.debug("Unhandled IeDatastoreLocator type: '{}'.", ieDatastoreLocator);
        return null;
    }

    private HbrBackingLocator convertHbrBackingLocator() {
        // TODO: is there any info in the ie?
        return new HbrBackingLocator();
    }

    private NetworkDeviceBackingLocator convertNetworkDeviceBackingLocator(IeDeviceBackingLocator ieLocator) {
        // Passing null makes configureNetworkDeviceBackingLocator build a fresh locator of the
        // matching subtype.
        return configureNetworkDeviceBackingLocator(ieLocator, null);
    }

    /**
     * The setter chain shows the nesting: the Vxw setter calls the Ex setter, which calls the
     * plain setter, so Vxw types extend Ex types and Ex types extend the plain ones. The most
     * specific type must therefore be tested first. A Vxw locator tested against Ex first would
     * lose its logical switch id. When currentNetworkLocator is given, it is filled and returned;
     * otherwise a new one is created.
     */
    private NetworkDeviceBackingLocator configureNetworkDeviceBackingLocator(IeDeviceBackingLocator ieLocator,
            NetworkDeviceBackingLocator currentNetworkLocator) {
        if (ieLocator == null) {
            LOGGER.debug("IeLocator is null.");
            return null;
        }

        if (ieLocator instanceof IeVxwNetworkDeviceBackingLocator) {
            IeVxwNetworkDeviceBackingLocator ieNetworkLocator = (IeVxwNetworkDeviceBackingLocator) ieLocator;

            // A reused locator is cast to the Vxw type, so it must already be one.
            VxwNetworkDeviceBackingLocator vxwNetworkLocator = currentNetworkLocator != null
                    ? (VxwNetworkDeviceBackingLocator) currentNetworkLocator
                    : new VxwNetworkDeviceBackingLocator();
            setVxwNetworkDeviceBackingLocator(ieNetworkLocator, vxwNetworkLocator);

            return vxwNetworkLocator;
        } else if (ieLocator instanceof IeExNetworkDeviceBackingLocator) {
            IeExNetworkDeviceBackingLocator ieNetworkLocator = (IeExNetworkDeviceBackingLocator) ieLocator;

            // A reused locator must already be an ExNetworkDeviceBackingLocator for this cast to
            // succeed.
            ExNetworkDeviceBackingLocator exNetworkLocator = currentNetworkLocator != null
                    ? (ExNetworkDeviceBackingLocator) currentNetworkLocator
                    : new ExNetworkDeviceBackingLocator();

            setExNetworkDeviceBackingLocator(ieNetworkLocator, exNetworkLocator);

            return exNetworkLocator;
        } else if (ieLocator instanceof IeNetworkDeviceBackingLocator) {
            IeNetworkDeviceBackingLocator ieNetworkLocator = (IeNetworkDeviceBackingLocator) ieLocator;

            NetworkDeviceBackingLocator networkLocator = currentNetworkLocator != null
                    ? currentNetworkLocator
                    : new NetworkDeviceBackingLocator();

            setNetworkDeviceBackingLocator(ieNetworkLocator, networkLocator);

            return networkLocator;
        }

        // Reached for locator types outside the network hierarchy; ieLocator is non-null here, so
        // getClass is safe to call.
        LOGGER.debug("Unhandled IeLocator type: '{}'.", ieLocator.getClass());

        return null;
    }

    private void setVxwNetworkDeviceBackingLocator(IeVxwNetworkDeviceBackingLocator ieNetworkLocator,
            VxwNetworkDeviceBackingLocator networkLocator) {
        // The inherited name and network are filled first, then the logical switch id.
        setExNetworkDeviceBackingLocator(ieNetworkLocator, networkLocator);
        networkLocator.setLogicalSwitchId(ieNetworkLocator.getLogicalSwitchId());
    }

    private void setExNetworkDeviceBackingLocator(IeExNetworkDeviceBackingLocator ieNetworkLocator,
            ExNetworkDeviceBackingLocator networkLocator) {
        // The network reference is filled first, then the name.
        setNetworkDeviceBackingLocator(ieNetworkLocator, networkLocator);
        networkLocator.setName(ieNetworkLocator.getName());
    }

    private void setNetworkDeviceBackingLocator(IeNetworkDeviceBackingLocator ieNetworkLocator,
            NetworkDeviceBackingLocator networkLocator) {
        /*
         * TODO If we want to try and keep the network running while this IE is being imported, maybe we should
         * try the following:
         * "If there is a network with the same name in the same folder -> assume it's the same. "
         * But then, there is a problem: Which network to take when there are multiple?
         */
        String network = ieNetworkLocator.getNetwork();
        // An unresolved network id leaves the locator's network null after an error has been
        // recorded, while a null id leaves it null silently.
        networkLocator.setNetwork(getNetwork(network));
    }

    /**
     * Returns null, with no error, for a null id. For an id missing from the inventory it logs a
     * localized message built from the network's display name, records it as an import error and
     * still returns null, so the device keeps converting without a network mapping.
     */
    private ManagedObjectReference getNetwork(String networkId) {
        if (networkId == null) {
            return null;
        }

        ManagedObjectReference network = _inventory.get(networkId);
        if (network == null) {
            ImpexImportSrmContext context = ImpexImportSrmContext.get();
            String message = ImpexL10N.localize("group.protectVms.network",
                    context.names().getNetwork(networkId));
            LOGGER.warn(message);
            context.addError(message);
        }
        return network;
    }
}
