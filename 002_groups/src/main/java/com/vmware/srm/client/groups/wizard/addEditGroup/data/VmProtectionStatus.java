/*
 * Four protection states a VM entry holds in HbrVmData.protectionStatus.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data;

public enum VmProtectionStatus {
   INCLUDED,
   EXCLUDED,
   TO_ADD,
   TO_REMOVE;
}
