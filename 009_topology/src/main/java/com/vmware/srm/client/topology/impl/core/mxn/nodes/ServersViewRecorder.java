/*
 * Declares one callback for each kind of entry that can be recorded: vCenter, SRM and HMS servers,
 * and SRM and HMS pair setups.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;

/**
 * NodeContext hands out one shared instance, which ignores every call unless VmomiCallRecorder is
 * enabled.
 */
public interface ServersViewRecorder {
    void recordVc(VcServer vcServer);
    void recordSrm(SrmServer srm);
    void recordSrmPair(SrmPairSetup ps);
    void recordHms(HmsServer hms);
    void recordHmsPair(HmsPairSetup ps);
}
