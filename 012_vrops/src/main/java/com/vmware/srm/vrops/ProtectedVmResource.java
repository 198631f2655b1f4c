/*
 * Represents one protected virtual machine as a monitored resource. The constructor copies the
 * VM's name, reference, state and faults, and reads the optional placeholder details. After that,
 * no other method reads the protected-VM or placeholder objects. getResourceKey tags the resource
 * with an identifier that joins the VM reference value, its server GUID and the site UUID.
 * getMetricData reports five text values under the Details group: name, protection state, combined
 * faults, placeholder error and placeholder repair flag.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.srm.vrops.util.MetricsUtil;
import com.vmware.srm.vrops.util.ValueUtil;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProtectedVmResource implements ResourceInterface {

    private static final String RK_PROTECTED_VIRTUAL_MACHINES = "Protected Virtual Machines";
    private final Logger _logger = Logger.getDefaultLogger(ProtectedVmResource.class);

    private static final String RG_DETAILS = "Details";
    private static final String RA_PROTECTED_VIRTUAL_MACHINE_NAME = "VMName";
    private static final String RA_PROTECTION_STATUS = "ProtectionStatus";
    private static final String RA_VM_ERRORS = "VMErrors";
    private static final String RA_VM_PLACEHOLDER_ERROR = "PlaceholderVMError";
    private static final String RA_VM_PLACEHOLDER_NEEDS_REPAIR = "PlaceholderVMNeedsRepair";

    private final String _adapterKind;
    private final SrmContextData _srmContextData;

    private final String _name;
    private final String _moRefId;
    private final String _protectionStatus;
    private final Exception[] _faults;
    private final Exception _placeholderException;
    private final boolean _placeholderRepairNeeded;

    public ProtectedVmResource(String adapterKind, SrmContextData srmContextData, ProtectionGroup.ProtectedVm protectedVm, ProtectionGroup.PlaceholderVmInfo placeholderVmInfo) {
        _adapterKind = adapterKind;
        _srmContextData = srmContextData;
        ManagedObjectReference vm = protectedVm.getVm();
        // The reference value is joined to the server GUID so that VMs with the same value on
        // different servers stay distinct. The site UUID is added later, in getResourceKey.
        _moRefId = vm.getValue() + vm.getServerGuid();
        // String.valueOf turns a null state into the text "null" instead of failing.
        _protectionStatus = String.valueOf(protectedVm.getState());
        _name = protectedVm.getVmName();
        _faults = protectedVm.getFaults();
        // With no placeholder info, the placeholder fault is left null and the repair flag is
        // false. These are the values reported in that case.
        if (placeholderVmInfo != null) {
            _placeholderException = placeholderVmInfo.getPlaceholderCreationFault();
            _placeholderRepairNeeded = placeholderVmInfo.isRepairNeeded();
        }else {
            _placeholderException = null;
            _placeholderRepairNeeded = false;
        }
    }

    @Override
    public ResourceKey getResourceKey() {
        ResourceKey resourceKey = new ResourceKey(_name, RK_PROTECTED_VIRTUAL_MACHINES, _adapterKind);
        // Identifier value is the reference value, then the server GUID, then the site UUID.
        ResourceIdentifierConfig identifierConfig = new ResourceIdentifierConfig("InstanceUuid",
                _moRefId + _srmContextData.getSiteUuid(), true);
        resourceKey.addIdentifier(identifierConfig);
        return resourceKey;
    }

    @Override
    public List<MetricData> getMetricData() {
        String faultMessage = ValueUtil.combineFaults(_faults);
        // When there was no placeholder info, a null fault is passed to getErrorMessage here.
        String placeholderExceptionMessage = ValueUtil.toValue(ValueUtil.getErrorMessage(_placeholderException));

        return Arrays.asList(
                MetricsUtil.createData(_name, new String[]{RG_DETAILS, RA_PROTECTED_VIRTUAL_MACHINE_NAME}),
                MetricsUtil.createData(_protectionStatus, new String[]{RG_DETAILS, RA_PROTECTION_STATUS}),
                MetricsUtil.createData(faultMessage, new String[]{RG_DETAILS, RA_VM_ERRORS}),
                MetricsUtil.createData(placeholderExceptionMessage, new String[]{RG_DETAILS, RA_VM_PLACEHOLDER_ERROR}),
                MetricsUtil.createData(Boolean.toString(_placeholderRepairNeeded), new String[]{RG_DETAILS, RA_VM_PLACEHOLDER_NEEDS_REPAIR})
        );
    }

    /**
     * A protected VM is a leaf, so it reports no child resources.
     */
    @Override
    public List<ResourceInterface> getChildResources() {
        return Collections.emptyList();
    }
}
