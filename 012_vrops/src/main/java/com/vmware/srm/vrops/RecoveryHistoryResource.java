/*
 * Turns one recovery run result into a monitored leaf resource. The constructor captures the
 * result's key and builds a display name from its name and run mode. getResourceKey pairs that
 * name with the "Recovery History" kind and an identifier made from the result key plus the site
 * UUID. getMetricData reads the result fresh on each call and emits twelve "Details" metrics in a
 * fixed order. It reports "None" for an empty description and 0 for any VM count the result leaves
 * null.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.util.StringUtils;
import com.vmware.srm.vrops.util.MetricsUtil;
import com.vmware.vim.binding.drextapi.RecoveryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Built by RecoveryPlanResource.getChildResources, one instance per recovery result returned by a
 * plan's history.
 */
public class RecoveryHistoryResource implements ResourceInterface {
    /**
     * Resource kind for every history entry; the tests assert this exact text.
     */
    private static final String RK_RECOVERY_HISTORY = "Recovery History";

    /**
     * Group segment shared by every metric path, so each metric is addressed as {"Details",
     * attribute}.
     */
    private static final String RG_DETAILS = "Details";

    /**
     * Attribute names form the second path segment, e.g. the error count is published under
     * {"Details", "errorCount"}.
     */
    private static final String RA_RUN_DESCRIPTION = "runDescription";
    private static final String RA_ERROR_COUNT = "errorCount";
    private static final String RA_EXECUTION_TIME = "executionTimeInSeconds";
    private static final String RA_RESULT_STATE = "resultState";
    private static final String RA_RUN_MODE = "runMode";
    private static final String RA_START_TIME = "startTime";
    private static final String RA_END_TIME = "endTime";
    private static final String RA_TOTAL_PAUSED_TIME = "totalPausedTimeInSeconds";
    private static final String RA_WARNING_COUNT = "warningCount";
    private static final String RA_POWERED_ON_VMS = "poweredOnVms";
    private static final String RA_POWERED_OFF_VMS = "poweredOffVms";

    private static final String RA_IP_CUSTOMIZED_VMS = "ipCustomizedVms";
    private static final String RA_SUCCESSFULLY_RECOVERED_VMS = "successfullyRecoveredVms";
    private static final String RA_ERROR_VMS = "errorVms";

    /**
     * Shown in place of a run description that StringUtils.isEmpty reports as empty.
     */
    private static final String NONE = "None";

    /**
     * Joins the result name and run mode into the display name, e.g. name "Plan A" and a run mode
     * whose string form is "test" give "Plan A test".
     */
    private static final String SPACE = " ";
    private final Logger _logger = Logger.getDefaultLogger(RecoveryHistoryResource.class);

    private final RecoveryResult _recoveryResult;
    private final SrmContextData _srmContextData;
    private final String _adapterKind;
    /**
     * Combined with the site UUID in getResourceKey so results with the same key on different
     * sites stay distinct.
     */
    private final int _recoveryResultKey;
    private final String _name;

    /**
     * Reads getKey, getName and getRunMode immediately, so recoveryResult must be non-null;
     * srmContextData is only stored and is first used by getResourceKey.
     */
    public RecoveryHistoryResource(String adapterKind, SrmContextData srmContextData, RecoveryResult recoveryResult) {
        _srmContextData = srmContextData;
        _adapterKind = adapterKind;
        _recoveryResultKey = recoveryResult.getKey();
        // String concatenation turns a null name or run mode into the text "null" rather than
        // failing.
        _name = recoveryResult.getName() + SPACE + recoveryResult.getRunMode();
        _recoveryResult = recoveryResult;
    }

    @Override
    public ResourceKey getResourceKey() {
        ResourceKey resource = new ResourceKey(_name, RK_RECOVERY_HISTORY, _adapterKind);
        // The int key is concatenated with the site UUID as text, e.g. key 42 and site UUID "abc"
        // give the identifier "42abc".
        ResourceIdentifierConfig ric = new ResourceIdentifierConfig("InstanceUuid", _recoveryResultKey
                + _srmContextData.getSiteUuid(), true);
        resource.addIdentifier(ric);

        return resource;
    }

    @Override
    public List<MetricData> getMetricData() {
        // Always yields twelve entries: seven result details followed by five VM counts.
        List<MetricData> resultList = new ArrayList<MetricData>();

        String description = _recoveryResult.description;
        // Substitutes NONE so the description metric always carries text.
        if (StringUtils.isEmpty(description)) {
            description = NONE;
        }
        resultList.add(MetricsUtil.createData(description, new String[] { RG_DETAILS, RA_RUN_DESCRIPTION }));
        resultList.add(MetricsUtil.createData(_recoveryResult.errorCount,
                new String[] { RG_DETAILS, RA_ERROR_COUNT }));
        resultList.add(MetricsUtil.createData(_recoveryResult.executionTimeInSeconds, new String[] { RG_DETAILS,
                        RA_EXECUTION_TIME }));
        // name() is called directly on the result state and run mode, so a null state or mode
        // raises NullPointerException here.
        resultList.add(MetricsUtil.createData(_recoveryResult.getResultState().name(), new String[] { RG_DETAILS,
                        RA_RESULT_STATE }));
        resultList.add(MetricsUtil.createData(_recoveryResult.getRunMode().name(), new String[] { RG_DETAILS,
                        RA_RUN_MODE }));
        resultList.add(MetricsUtil.createData(_recoveryResult.totalPausedTimeInSeconds, new String[] { RG_DETAILS,
                        RA_TOTAL_PAUSED_TIME }));
        resultList.add(MetricsUtil.createData(_recoveryResult.warningCount,
                new String[] { RG_DETAILS, RA_WARNING_COUNT }));

        // The VM-count getters return Integer and may return null; unboxing null into an int would
        // throw, so 0 is the fallback. For example, null reports 0 and 5 reports 5.
        int poweredOnVmsMetric = 0;
        Integer poweredOnVms = _recoveryResult.getPoweredOnVms();
        poweredOnVmsMetric = poweredOnVms != null ? poweredOnVms : poweredOnVmsMetric;
        resultList.add(MetricsUtil.createData(poweredOnVmsMetric, new String[] { RG_DETAILS, RA_POWERED_ON_VMS }));

        int poweredOffVmsMetric = 0;
        Integer poweredOffVms = _recoveryResult.getPoweredOffVms();
        poweredOffVmsMetric = poweredOffVms != null ? poweredOffVms : poweredOffVmsMetric;
        resultList.add(MetricsUtil.createData(poweredOffVmsMetric, new String[] { RG_DETAILS, RA_POWERED_OFF_VMS }));

        int ipCustomizedVmsMetric = 0;
        Integer ipCustomizedVms = _recoveryResult.getIpCustomizedVms();
        ipCustomizedVmsMetric = ipCustomizedVms != null ? ipCustomizedVms : ipCustomizedVmsMetric;
        resultList.add(MetricsUtil.createData(ipCustomizedVmsMetric, new String[] { RG_DETAILS,
                        RA_IP_CUSTOMIZED_VMS }));

        // Same null-to-zero fallback as the other VM counts.
        int successfullyRecoveredVmsMetric = 0;
        Integer successfullyRecoveredVms = _recoveryResult.getSuccessfullyRecoveredVms();
        successfullyRecoveredVmsMetric = successfullyRecoveredVms != null ? successfullyRecoveredVms
                : successfullyRecoveredVmsMetric;
        resultList.add(MetricsUtil.createData(successfullyRecoveredVmsMetric, new String[] { RG_DETAILS,
                        RA_SUCCESSFULLY_RECOVERED_VMS }));

        int errorStateVmsMetric = 0;
        // The error-state count is published under the errorVms attribute.
        Integer errorStateVms = _recoveryResult.getErrorStateVms();
        errorStateVmsMetric = errorStateVms != null ? errorStateVms : errorStateVmsMetric;
        resultList.add(MetricsUtil.createData(errorStateVmsMetric, new String[] { RG_DETAILS, RA_ERROR_VMS }));

        return resultList;
    }

    @Override
    public List<ResourceInterface> getChildResources() {
        // A history entry has no children, so it is a leaf of the resource tree.
        return Collections.emptyList();
    }
}
