/*
 * Payload for the consistency-group recovery toggle; all of its fields and accessors come from
 * SppgRecoveryActionData.
 */
package com.vmware.srm.client.groups.cgs.actions.data;

import com.vmware.srm.client.groups.util.data.SppgRecoveryActionData;

public class SppgCgRecoveryActionData extends SppgRecoveryActionData {}
