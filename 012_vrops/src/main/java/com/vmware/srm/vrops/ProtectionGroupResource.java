/*
 * Publishes one protection group as a monitoring resource: a key, six detail metrics and one child
 * resource per protected VM, all read through a stub obtained from the shared SRM factory. The
 * constructor calls getInfo once and keeps the name and moRef id. The type is later read from that
 * same Info object. getMetricData and getChildResources ask the stub again on every call, so
 * status, parent folder, VM list and recovery plans are read fresh each time.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.srm.vrops.util.MetricsUtil;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

import java.util.ArrayList;
import java.util.List;

public class ProtectionGroupResource implements ResourceInterface {
    /**
     * Resource kind under which every protection group key is registered; the tests compare
     * against this literal.
     */
    private final static String RK_PROTECTION_GROUPS =          "Protection Groups";                //resource kind key

    /**
     * Metric group holding every attribute this class emits; each RA_ constant below names one
     * attribute inside it.
     */
    private static final String RG_DETAILS =                    "Details";
    private static final String RA_PROTECTION_GROUP_NAME =      "PGName";
    private static final String RA_PROTECTION_GROUP_STATUS =    "PGStatus";
    private static final String RA_PROTECTION_GROUP_TYPE =      "PGType";
    private static final String RA_PROTECTION_GROUP_FOLDER =    "PGFolder";
    private static final String RA_VMS_COUNT =                  "Number of Virtual Machines";
    private static final String RA_PART_OF_PLAN =               "Part of Recovery Plan";

    /**
     * Status text for the states treated as healthy in getMetricData; the other handled states are
     * reported by their own enum text instead.
     */
    private static final String OK_STATUS =                     "OK";
    private static final String NOT_CONFIGURED_STATUS =         "Not configured";

    private final SrmContextData _srmContextData;
    private final String _adapterKind;
    private final Logger _logger;

    /**
     * Info fetched once in the constructor; getMetricData reads the group type from this object
     * rather than asking the stub again.
     */
    private ProtectionGroup.Info _info;
    private ProtectionGroup _protectionGroupStub;
    private String _name;
    private String _moRefId;

    /**
     * Does remote work at construction, creating the stub and calling getInfo, so any exception
     * from those calls escapes the constructor.
     */
    public ProtectionGroupResource(String adapterKind, SrmContextData srmContextData, ManagedObjectReference pgMoref) {
        this._srmContextData = srmContextData;
        this._adapterKind = adapterKind;
        this._logger = Logger.getDefaultLogger(ProtectionGroupResource.class);

        this._protectionGroupStub = (ProtectionGroup)this._srmContextData.getSrmFactory().createStub(pgMoref);
        this._info = this._protectionGroupStub.getInfo();
        this._name = this._info.getName();
        // Only the moRef's value string is kept; it later becomes part of the resource identifier.
        this._moRefId = pgMoref.getValue();
    }

    /**
     * Returns the ResourceKey associated with this class
     * @return ResourceKey
     */
    @Override
    public ResourceKey getResourceKey() {
        ResourceKey resource = new ResourceKey(this._name, RK_PROTECTION_GROUPS, this._adapterKind);
        // The identifier joins the moRef value with the site UUID, so the same moRef value on two
        // sites gives distinct identifiers, e.g. value "pg-7" on site "siteA" yields "pg-7siteA".
        ResourceIdentifierConfig ric = new ResourceIdentifierConfig("InstanceUuid", this._moRefId + this._srmContextData.getSiteUuid(), true);
        resource.addIdentifier(ric);
        return resource;
    }

    /**
     * Returns a list of MetricData objects that reflects the current state of this object.
     * @return List of MetricData. Do not return null.
     */
    @Override
    public List<MetricData> getMetricData() {
        // Entries are added in a fixed order (name, status, type, folder, VM count, plan
        // membership), giving six; the tests read the folder at index 3, so inserting a metric
        // earlier shifts it.
        List<MetricData> resultList = new ArrayList<>();

        // Details
        resultList.add(MetricsUtil.createData(this._name, RG_DETAILS, RA_PROTECTION_GROUP_NAME));

        // Empty string means the status is not decided yet; it survives only when the group is
        // configured or checkConfigured threw.
        String status = "";
        try {
            if (!this._protectionGroupStub.checkConfigured()) {
                status = NOT_CONFIGURED_STATUS;
            }
        } catch (NotSupported | InvalidState ex) {
            this._logger.error(ex);
        }

        if (status.equals("")) {
            ProtectionGroup.ProtectionState protectionState = this._protectionGroupStub.getProtectionState();
            // ready, failedOver, recovered and shadowing all become "OK"; partiallyRecovered,
            // recovering and testing are reported through the constant's toString. A state not
            // listed leaves status empty, and that empty string is still emitted as the status
            // metric.
            switch (protectionState) {
                case ready: case failedOver: case recovered: case shadowing:
                    status = OK_STATUS;
                    break;
                case partiallyRecovered: case recovering: case testing:
                    status = protectionState.toString();
                    break;
            }
        }
        this._logger.info("protection group status is: " + status);

        resultList.add(MetricsUtil.createData(status, RG_DETAILS, RA_PROTECTION_GROUP_STATUS));

        resultList.add(MetricsUtil.createData(this._info.getType(), RG_DETAILS, RA_PROTECTION_GROUP_TYPE));

        // The parent folder reference is turned into a stub by the same factory; the cast fails
        // with ClassCastException if the factory returns anything other than a
        // ProtectionGroupFolder.
        ProtectionGroupFolder pgFolder = (ProtectionGroupFolder) this._srmContextData.getSrmFactory().createStub(this._protectionGroupStub.getParentFolder());

        String parentFolderName = pgFolder.getName();
        // The internal root folder name is swapped for a readable label; every other name is
        // reported as is.
        if (parentFolderName.equals("_replicationRoot")) {
            parentFolderName = "Replication Root Folder";
        }

        resultList.add(MetricsUtil.createData(parentFolderName, RG_DETAILS, RA_PROTECTION_GROUP_FOLDER));

        // A null VM array counts as zero instead of failing.
        int length = 0;
        ProtectionGroup.ProtectedVm[] protectedVms = this._protectionGroupStub.listProtectedVms();
        if (protectedVms != null) {
            length = protectedVms.length;
        }
        resultList.add(MetricsUtil.createData(length, RG_DETAILS, RA_VMS_COUNT));

        ManagedObjectReference[] recoveryPlans = this._protectionGroupStub.listRecoveryPlans();
        // Emitted as the string "true" or "false"; true only when the plan array is non-null and
        // has at least one entry.
        resultList.add(MetricsUtil.createData(
                String.valueOf(null != recoveryPlans && recoveryPlans.length > 0),
                RG_DETAILS, RA_PART_OF_PLAN));

        return resultList;
    }

    /**
     * Returns the list of child resources; Can be empty, never null.
     * @return List of ResourceInterface
     */
    @Override
    public List<ResourceInterface> getChildResources() {
        List<ResourceInterface> children = new ArrayList<>();
        ProtectionGroup.ProtectedVm[] protectedVms = this._protectionGroupStub.listProtectedVms();
        if (protectedVms != null) {
            for (ProtectionGroup.ProtectedVm protectedVm : protectedVms) {
                ProtectionGroup.PlaceholderVmInfo placeholderVmInfo = null;
                // A VM whose placeholder info cannot be read still becomes a child, built with a
                // null placeholder after a logged warning, so the child count matches the VM array
                // length.
                try {
                    placeholderVmInfo = this._protectionGroupStub.getPlaceholderVmInfo(protectedVm);
                } catch (InvalidArgument invalidArgument) {
                    this._logger.warn("Unable to retrieve placeholder VM info for VM: " + protectedVm, invalidArgument);
                }
                ProtectedVmResource protectedVmResource = new ProtectedVmResource(this._adapterKind, this._srmContextData, protectedVm, placeholderVmInfo);
                children.add(protectedVmResource);
            }
        }
        return children;
    }
}
