/*
 * Reports a folder's own name and its parent folder's name as two text values under the Details
 * group. Subclasses supply the name through getName, and the parent is fixed at construction.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.MetricData;
import com.vmware.srm.vrops.util.MetricsUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFolderResource implements ResourceInterface {

    private static final String RG_METRICS = "Details";
    private static final String RA_NAME = "Folder Name";
    private static final String RA_PARENT_NAME = "Parent Folder Name";

    private final AbstractFolderResource _parent;

    protected AbstractFolderResource(AbstractFolderResource parent) {
        _parent = parent;
    }

    protected abstract String getName();

    @Override
    public List<MetricData> getMetricData() {
        List<MetricData> resultList = new ArrayList<>(2);
        resultList.add(MetricsUtil.createData(getName(), new String[]{RG_METRICS, RA_NAME}));
        resultList.add(MetricsUtil.createData(getParentName(), new String[]{RG_METRICS, RA_PARENT_NAME}));
        return resultList;
    }

    /**
     * Delegates to the parent's getName, so the parent given to the constructor must be non-null
     * before this or getMetricData is called.
     */
    public String getParentName() {
        return _parent.getName();
    }
}
