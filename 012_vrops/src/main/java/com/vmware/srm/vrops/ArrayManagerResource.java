/*
 * Represents one array manager as a monitored resource. The constructor reads the manager's
 * reference value, name and array discovery status once and keeps the caller's list of replicated
 * array pairs. getResourceKey names the resource and tags it with an identifier built from the
 * reference value and the site UUID. getMetricData turns the device discovery faults from every
 * pair into one error string and adds a ping message taken from the discovery status. The resource
 * has no children.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.srm.vcops.connections.utils.ArrayUtils;
import com.vmware.srm.vrops.util.MetricsUtil;
import com.vmware.srm.vrops.util.ValueUtil;
import com.vmware.vim.binding.drextapi.ArrayManager;
import com.vmware.vim.binding.drextapi.ReplicatedArrayPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ArrayManagerResource implements ResourceInterface {
    private static final String RK_ARRAY_MANAGERS_MACHINES = "Array Manager";

    private final Logger _logger = Logger.getDefaultLogger(ArrayManagerResource.class);

    private String _adapterKind;
    private SrmContextData _srmContextData;
    private String _moRefId;
    private String _name;
    private List<ReplicatedArrayPair> _replicatedArrayPairs;
    private ArrayManager.ArrayDiscoveryStatus _arrayDiscoveryStatus;

    private static final String RG_DETAILS = "Details";
    private static final String RA_ARRAY_MANAGER_NAME = "Name";
    private static final String RA_ARRAY_MANAGER_ARRAY_PAIRS_ERRORS = "ReplicatedArrayPairsErrors";
    private static final String RA_ARRAY_MANAGER_PING_MESSAGE = "pingMessage";

    public ArrayManagerResource(String adapterKind, SrmContextData srmContextData, ArrayManager arrayManager, List<ReplicatedArrayPair> replicatedArrayPairs) {
        _adapterKind = adapterKind;
        _srmContextData = srmContextData;
        // Only the reference's value is kept; getResourceKey appends the site UUID to it to form
        // the identifier.
        _moRefId = arrayManager._getRef().getValue();
        _name = arrayManager.readInfo().getName();
        _replicatedArrayPairs = replicatedArrayPairs;
        _logger.trace("moRefID: " + _moRefId);
        _arrayDiscoveryStatus = arrayManager.getArrayDiscoveryStatus();
    }

    @Override
    public ResourceKey getResourceKey() {
        ResourceKey resource = new ResourceKey(_name, RK_ARRAY_MANAGERS_MACHINES, _adapterKind);
        // Appending the site UUID keeps array managers that share a reference value at different
        // sites under separate identifiers.
        ResourceIdentifierConfig ric = new ResourceIdentifierConfig(
                "InstanceUuid",
                _moRefId + _srmContextData.getSiteUuid(), true);
        resource.addIdentifier(ric);
        return resource;
    }

    @Override
    public List<MetricData> getMetricData() {
        // Faults are gathered in pair order: for each pair, its own device discovery fault comes
        // first, then any peer-matching faults.
        List<Exception> faults = new ArrayList<>();

        _replicatedArrayPairs.stream()
                .map(ReplicatedArrayPair::getDeviceDiscoveryStatus)
                .forEach(
                        dds -> {
                            Exception fault = dds.getFault();
                            if (fault != null) {
                                faults.add(fault);
                            }

                            Exception[] peerMatchingFaults = dds.getPeerMatchingFault();
                            // A peer-matching fault array is added only when it has at least one
                            // entry.
                            if (!ArrayUtils.isEmpty(peerMatchingFaults)) {
                                faults.addAll(Arrays.asList(peerMatchingFaults));
                            }
                        });
        // All the gathered faults, from every pair, end up in this one combined string.
        String faultMessage = ValueUtil.combineFaults(faults);
        // Stays "OK" when no discovery status was read or when the status carries no fault.
        // Otherwise it is replaced by that fault's error message.
        String pingMessage = "OK";
        if(_arrayDiscoveryStatus != null && _arrayDiscoveryStatus.getFault() != null) {
            pingMessage = ValueUtil.getErrorMessage(_arrayDiscoveryStatus.getFault());
        }
        // The result is a fixed-size list of three entries: the name, the pair errors and the ping
        // message.
        return Arrays.asList(
                MetricsUtil.createData(_name, new String[]{RG_DETAILS, RA_ARRAY_MANAGER_NAME}),
                MetricsUtil.createData(faultMessage, new String[]{RG_DETAILS, RA_ARRAY_MANAGER_ARRAY_PAIRS_ERRORS}),
                MetricsUtil.createData(pingMessage, new String[]{RG_DETAILS, RA_ARRAY_MANAGER_PING_MESSAGE})
        );

    }

    /**
     * An array manager is a leaf, so it reports no child resources.
     */
    @Override
    public List<ResourceInterface> getChildResources() {
        return Collections.emptyList();
    }
}
