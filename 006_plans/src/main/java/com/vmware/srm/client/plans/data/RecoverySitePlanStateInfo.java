package com.vmware.srm.client.plans.data;

import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Container for data regarding to a state of a recovery plan at recovery site.
 */
public class RecoverySitePlanStateInfo {
    public ManagedObjectReference plan;
    public RecoveryPlan.StateInfo stateInfo;
    public boolean isRecoverySiteLocal = false;

    /**
     * Stores all three values as given, nulls included. The fields stay public and can be changed
     * afterward.
     */
    public RecoverySitePlanStateInfo(ManagedObjectReference plan, RecoveryPlan.StateInfo stateInfo, boolean isRecoverySiteLocal) {
       this.plan = plan;
       this.stateInfo = stateInfo;
       this.isRecoverySiteLocal = isRecoverySiteLocal;
    }
};
