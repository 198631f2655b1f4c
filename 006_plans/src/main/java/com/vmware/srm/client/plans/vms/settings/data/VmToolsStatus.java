/*
 * Four guest tools states: installing, upgrading, installed, not installed.
 */
package com.vmware.srm.client.plans.vms.settings.data;

public enum VmToolsStatus {
   GuestToolsInstalling,
   GuestToolsUpgrading,
   GuestToolsInstalled,
   GuestToolsNotInstalled
}
