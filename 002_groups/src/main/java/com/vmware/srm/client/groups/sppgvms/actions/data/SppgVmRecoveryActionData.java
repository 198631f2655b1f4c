package com.vmware.srm.client.groups.sppgvms.actions.data;

import com.vmware.srm.client.groups.util.data.SppgRecoveryActionData;

/**
 * ActionData for changing recovery data for a protected SPPG VM.
 */
public class SppgVmRecoveryActionData extends SppgRecoveryActionData {
}
