/*
 * Lists the kinds of change that RecoveryStepMutationData can carry.
 */
package com.vmware.srm.client.plans.steps.data;

public enum RecoveryStepMutationType {
   AddBefore, AddAfter, Edit, Delete, Validate;

}
