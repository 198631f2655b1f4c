/*
 * Status values that a DependentVm stores and returns unchanged.
 */
package com.vmware.srm.client.plans.vms.settings.data;

public enum DependentVmStatus {
    Ok,
    NotInPlan,
    LowerPriority,
    HigherPriority
}
