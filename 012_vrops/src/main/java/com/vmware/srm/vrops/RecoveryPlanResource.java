/*
 * Wraps one recovery plan as a monitored resource. The constructor resolves the plan stub through
 * the context's factory and fetches its Info once, caching the name and the managed-object id.
 * getMetricData reports the cached name and state plus the parent folder name, which it looks up
 * remotely on each call. getChildResources asks the Recovery service for the plan's history and
 * wraps each returned result as a RecoveryHistoryResource. getGroups exposes the protection-group
 * references from the cached Info.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.srm.vrops.util.MetricsUtil;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.RecoveryPlan;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.RecoveryPlanHistory;
import com.vmware.vim.binding.drextapi.RecoveryResult;
import com.vmware.vim.binding.drextapi.fault.RecoveryPlanNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

public class RecoveryPlanResource implements ResourceInterface {
    /**
     * Resource kind used in getResourceKey for every plan.
     */
    private static final String RK_RECOVERY_PLANS = "Recovery Plans";

    private static final String RG_DETAILS = "Details";
    private static final String RA_RECOVERY_PLAN_NAME = "RPName";
    private static final String RA_RECOVERY_PLAN_STATUS = "RPStatus";
    private static final String RA_RECOVERY_PLAN_FOLDER = "RPFolder";

    private final SrmContextData _srmContextData;
    private final String _adapterKind;
    private String _name;
    /**
     * Set only in the constructor, so the reported state and protection groups reflect the plan as
     * it was when this object was built.
     */
    private RecoveryPlan.Info _info;
    private RecoveryPlan _recoveryPlanStub;
    private String _moRefId;

    private final Logger _logger = Logger.getDefaultLogger(RecoveryPlanResource.class);

    public RecoveryPlanResource(String adapterKind, SrmContextData srmContextData, ManagedObjectReference moRef) {
        this._srmContextData = srmContextData;
        this._adapterKind = adapterKind;

        // The stub must exist before getInfo can be called; both steps are remote, so construction
        // fails if the plan cannot be reached.
        _recoveryPlanStub = (RecoveryPlan) this._srmContextData.getSrmFactory().createStub(moRef);
        _info = _recoveryPlanStub.getInfo();
        this._name = _info.getName();
        // The managed-object id becomes part of the unique identifier in getResourceKey.
        _moRefId = moRef.getValue();
    }

    @Override
    public ResourceKey getResourceKey() {
        ResourceKey resource = new ResourceKey(this._name, RK_RECOVERY_PLANS, this._adapterKind);
        // Concatenates the moRef value with the site UUID, e.g. "plan-5" and "abc" give
        // "plan-5abc".
        ResourceIdentifierConfig ric = new ResourceIdentifierConfig("InstanceUuid", _moRefId
                + this._srmContextData.getSiteUuid(), true);
        resource.addIdentifier(ric);

        return resource;
    }

    @Override
    public List<MetricData> getMetricData() {
        List<MetricData> resultList = new ArrayList<MetricData>();

        resultList.add(MetricsUtil.createData(this._name, new String[] { RG_DETAILS, RA_RECOVERY_PLAN_NAME }));
        resultList
        .add(MetricsUtil.createData(String.valueOf(_info.getState()), new String[] { RG_DETAILS,
                RA_RECOVERY_PLAN_STATUS }));
        // The parent folder is resolved on each call, so a plan moved to another folder reports
        // its new folder without being rebuilt.
        RecoveryPlanFolder parentFolder =
                (RecoveryPlanFolder) _srmContextData.getSrmFactory().createStub(_recoveryPlanStub.getParentFolder());
        String parentFolderName = parentFolder.getName();
        // show the internal root folder name under a readable display name
        if (parentFolderName.equals("_recoveryRoot")) {
            parentFolderName = "Recovery Root Folder";
        }
        resultList
        .add(MetricsUtil.createData(parentFolderName, new String[] { RG_DETAILS, RA_RECOVERY_PLAN_FOLDER }));

        return resultList;
    }

    @Override
    public List<ResourceInterface> getChildResources() {
        List<ResourceInterface> children = new ArrayList<ResourceInterface>();
        SrmFactory srmFactory = _srmContextData.getSrmFactory();
        // The Recovery service reference comes from the factory's service content; history is
        // looked up per plan through it.
        ManagedObjectReference recoveryMoRef = srmFactory.getContent().getRecovery();
        Recovery recovery = (Recovery) srmFactory.createStub(recoveryMoRef);

        ManagedObjectReference historyMoRef = null;
        // RecoveryPlanNotFound is logged and absorbed, leaving historyMoRef null so the method
        // returns an empty child list below.
        try {
            historyMoRef = recovery.getHistory(_recoveryPlanStub._getRef());
        } catch (RecoveryPlanNotFound e) {
            _logger.error("plan not found: " + e.getMessage());
        }
        // Covers both a missing plan and a plan with no history; either way the plan simply has no
        // children.
        if (historyMoRef == null) {
            _logger.info("No recovery history available for plan: " + _name);
            return children;
        }
        RecoveryPlanHistory history = (RecoveryPlanHistory) srmFactory.createStub(historyMoRef);

        // fetch up to 1000 recovery results of this plan
        RecoveryResult[] results = history.getRecoveryResult(1000);
        // A null or empty array logs a warning and returns no children; otherwise each result
        // becomes one history child.
        if (results != null && results.length != 0) {
            _logger.info("recovery result length : " + results.length);
            for (RecoveryResult recoveryResult : results) {
                RecoveryHistoryResource historyResource = new RecoveryHistoryResource(_adapterKind, _srmContextData,
                        recoveryResult);
                children.add(historyResource);
            }
        } else {
            _logger.warn("No recovery results found");
        }
        return children;
    }

    /**
     * Returned from the Info captured at construction, not refetched.
     */
    public ManagedObjectReference[] getGroups() {
        return _info.getProtectionGroups();
    }
}
