/*
 * Checks that the LSPP service sets reported by different suppliers agree, comparing services by
 * id. A supplier's set is accepted only when it shares no service with any known set, or when it
 * exactly equals one set already registered. tryAdd updates the supplier map and the union of
 * known services under one lock. On the first rejection it calls the listener once with the
 * rejected supplier's URL.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.utils.L10N;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.Validate;

public class LsppConsistencyWatcher {

    public interface LsppConsistencyListener {
        /**
         * Called when bad endpoint reported.
         * @param watcher the reporting watcher.
         * @param url endpoint URL.
         */
        void federationChanged(LsppConsistencyWatcher watcher, URI url);
    }

    public interface LsppSupplier {
        URI getLsppUrl();
    }

    public static class LsppFederationChangedException extends Topology.TopologyException {
        private static final long serialVersionUID = 2652406711241397813L;

        public LsppFederationChangedException(URI url) {
            super(L10N.localize("lcWatcher.federationChanged", url));
        }
    }

    /**
     * Wraps a service so that sets compare services by id only; the hash is computed on first use
     * and then cached.
     */
    private static final class Key {
        private final LsppService _lspp;
        private Integer _hash;
        Key(LsppService lspp) {
            Validate.notNull(lspp, "lspp");
            this._lspp = lspp;
        }

        @Override
        public int hashCode() {
            if (_hash == null) {
                _hash = HashUtils.getHashCode(this._lspp.getId());
            }
            return _hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Key)) {
                return false;
            }
            Key other = (Key) obj;
            return HashUtils.areEqual(this._lspp.getId(), other._lspp.getId());
        }
    }

    /**
     * Set by the first rejection, so the listener fires at most once for the life of the watcher,
     * even with concurrent callers.
     */
    private final AtomicBoolean _notified = new AtomicBoolean(false);
    private final Object _lock = new Object();
    private final LsppConsistencyListener _listener;
    /**
     * Both collections are guarded by _lock; _allServices is the union of the sets in
     * _serviceBySupplier.
     */
    private Map<LsppSupplier, Set<Key>> _serviceBySupplier = new HashMap<>();
    private Set<Key> _allServices = new HashSet<>();

    public LsppConsistencyWatcher(LsppConsistencyListener listener) {
        _listener = listener;
    }

    public boolean tryAdd(Set<LsppService> services, LsppSupplier supplier) {
        Set<Key> toAdd = new HashSet<>();
        for (LsppService service : services) {
            toAdd.add(new Key(service));
        }

        boolean bad = false;
        synchronized (_lock) {
            // A supplier that is already registered must report the same set again; a different
            // set is rejected and the stored set is left as it was.
            Set<Key> supplierServices = _serviceBySupplier.get(supplier);
            if (supplierServices != null) {
                bad = !supplierServices.equals(toAdd);
            } else {
                Set<Key> intersect = new HashSet<>(toAdd);
                // retainAll returns false when nothing was removed, meaning every new service is
                // already known, so the set must match one registered set exactly. Example: with
                // {1,2} registered, {1,2} passes, while {2} fails as a strict subset.
                if (!intersect.retainAll(_allServices)) {
                    for (Set<Key> regsteredServices : _serviceBySupplier.values()) {
                        if (intersect.equals(regsteredServices)) {
                            break;
                        }
                        // If nothing is removed here, intersect is a strict subset of this
                        // registered set. If something remains after removal, the sets overlap
                        // only partly. Both cases reject.
                        if (!intersect.retainAll(regsteredServices)) {
                            bad = true;
                            break;
                        }
                        if (!intersect.isEmpty()) {
                            bad = true;
                            break;
                        }
                        // This registered set shares no service, so the full set is restored
                        // before the next one is checked.
                        intersect = new HashSet<>(toAdd);
                    }
                    if (!bad) {
                        this._serviceBySupplier.put(supplier, toAdd);
                        this._allServices.addAll(toAdd);
                    }
                }
                else if (intersect.isEmpty()) {
                    this._serviceBySupplier.put(supplier, toAdd);
                    this._allServices.addAll(toAdd);
                } else {
                    // Some services are new and some already known, e.g. {2,3} against a
                    // registered {1,2}, so the set is rejected.
                    bad = true;
                }
            }
        }
        // The listener is called after the lock is released.
        if (bad && _notified.compareAndSet(false, true)) {
            this._listener.federationChanged(this, supplier.getLsppUrl());
        }
        return !bad;
    }

    public void remove(LsppSupplier supplier) {
        synchronized (_lock) {
            Set<Key> removed = this._serviceBySupplier.remove(supplier);
            if (removed != null) {
                for (Set<Key> supplierServices : _serviceBySupplier.values()) {
                    // Another supplier holds an equal set, so these services must stay in the
                    // union.
                    if (supplierServices.equals(removed)) {
                        // removed duplicate
                        return;
                    }
                }
                this._allServices.removeAll(removed);
            }
        }
    }
}
