/*
 * Holds state shared by topology nodes: the servers view, the LSPP consistency watcher, one
 * recorder for server entries, and a per-node map of values created on demand. Subclasses supply
 * the local token provider initialisation.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.impl.core.engine.Context;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.record.VmomiCallRecorder;

import java.util.concurrent.ConcurrentHashMap;

public abstract class NodeContext implements Context {

    /**
     * A concurrent string-keyed map; the private constructor means only NodeContext creates
     * instances, through getNodeContext.
     */
    public final class NestedContext extends ConcurrentHashMap<String, Object> {
        private NestedContext() {
            super();
        }
    }

    /**
     * Chosen once, when the class is loaded. It is a recording implementation when
     * VmomiCallRecorder reports recording enabled, and otherwise one that ignores every call. All
     * instances share it.
     */
    private static final ServersViewRecorder RECORDER = 
        VmomiCallRecorder.isEnabled() 
        ? new ServersViewRecorderImpl()
        : new NoOpRecorder();

    /**
     * Keyed by nodes as BaseNode defines equals and hashCode; entries are never removed here.
     */
    private final ConcurrentHashMap<BaseNode, NestedContext> _contexts = new ConcurrentHashMap<>();

    private final ServersViewImpl _view;

    private final LsppConsistencyWatcher _watcher;

    public NodeContext(ServersViewImpl view, LsppConsistencyWatcher watcher) {
        this._view = view;
        this._watcher = watcher;
    }

    public abstract Promise<Void> initLocalTokenProvider(TokenProvider localTokenProvider, Exception e);

    /**
     * Gets the servers view.
     * @return the view
     */
    public ServersViewImpl getView() {
        return _view;
    }

    /**
     * Gets the LSPP Watcher
     * @return the Watcher
     */
    public LsppConsistencyWatcher getLsppConsistencyWatcher() {
        return this._watcher;
    }
    /**
     * Gets context for {@link BaseNode} instance.
     * @param node node.
     * @return nested context specifically created for {@link BaseNode} instance.
     */
    public NestedContext getNodeContext(BaseNode node) {
        // computeIfAbsent gives the same node the same map, even when several threads ask at once.
        return this._contexts.computeIfAbsent(node, key -> new NestedContext());
    }

    public ServersViewRecorder getRecorder() {
        return RECORDER;
    }

    /**
     * Every method is empty, so recording costs nothing when it is disabled.
     */
    private static final class NoOpRecorder implements ServersViewRecorder {

        @Override
        public void recordVc(VcServer vcServer) {
        }

        @Override
        public void recordSrm(SrmServer srm) {
        }

        @Override
        public void recordSrmPair(SrmPairSetup ps) {
        }

        @Override
        public void recordHms(HmsServer hms) {
        }

        @Override
        public void recordHmsPair(HmsPairSetup ps) {
        }
        
    }
}
