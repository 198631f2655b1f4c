/*
 * Supplies the current RotationManager; FederationStsProxy rereads it to detect replacement
 * mid-call.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.dr.ui.tools.utilities.RotationManager;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;

public interface LsppRotationManagerProvider {
   RotationManager<LsppService> getManager();
}
