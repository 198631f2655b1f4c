/*
 * Marks a group as included, excluded, or marked to add or to remove.
 */
package com.vmware.srm.client.plans.create.data;

public enum GroupInclusionStatus {
    INCLUDED,
    EXCLUDED,
    TO_ADD,
    TO_REMOVE,
}
