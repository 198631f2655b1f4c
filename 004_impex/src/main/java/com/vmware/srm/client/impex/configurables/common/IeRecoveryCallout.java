package com.vmware.srm.client.impex.configurables.common;

import com.vmware.srm.client.impex.configurables.Configurable;

/**
 * Markup class for ImportExport and VMODL callouts distinction.
 */
public class IeRecoveryCallout extends Configurable {
}
