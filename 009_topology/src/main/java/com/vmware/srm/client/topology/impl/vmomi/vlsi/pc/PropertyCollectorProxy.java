/*
 * Wraps an asynchronous PropertyCollector stub so that its retrieval calls also fetch the
 * ServiceInstance serverClock property and are checked for authentication faults. retrieveContents
 * and retrievePropertiesEx follow the same path. Each records whether the caller's specs already
 * ask for ServiceInstance properties, appends the extra filter spec and sends the call to the
 * wrapped stub through an intermediate FuturePromise. PropertyCollectorUtils then post-processes
 * the answer before the caller's future is completed. Other Future-based calls pass straight
 * through, the blocking overloads throw, and the stub-context methods forward to the wrapped
 * object by casting it.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi.pc;

import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.common.Stub;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.ResponseContext;

import org.apache.commons.lang.ArrayUtils;

/**
 * This PropertyCollector proxy appends a ServiceInstance {@code serverClock} filter
 * specification to every retrieval request, so the results always contain the SI object
 * and can be checked for {@code NotAuthenticated} faults. The helper property is removed
 * from the results before they are handed back to the caller.
 */
public final class PropertyCollectorProxy implements PropertyCollector, Stub {
    /*
     * Wraps the PropertyCollector stub and delegates all calls to it. Only the retrieval
     * calls are altered: a NotAuthenticated fault in any missing set fails the call, and the
     * added serverClock property is stripped from the ServiceInstance content again. The
     * ServiceInstance content is dropped entirely when it ends up empty and the caller did not
     * request ServiceInstance properties itself.
     */
    private final PropertyCollector _vlsiStub;
    /**
     * Returned objects are matched against this reference by type and value only. With a non-empty
     * spec array, areSrvInstancePropsRequested rejects a type that ClientUtils cannot resolve to a
     * TypeName.
     */
    private final ManagedObjectReference _siRef;

    /**
     * Neither argument is checked here; a null siRef only fails once a retrieval call dereferences
     * it.
     */
    public PropertyCollectorProxy(PropertyCollector vlsiStub, ManagedObjectReference siRef) {
        _vlsiStub = vlsiStub;
        _siRef = siRef;
    }

    // #####################################################################
    // Implementation of PropertyCollector interface
    // #####################################################################
    @Override
    public void getFilter(Future<ManagedObjectReference[]> future) {
        _vlsiStub.getFilter(future);
    }

    /**
     * Synchronous overloads are unsupported throughout this class: each one throws, so callers
     * have to use the Future-based variant.
     */
    public ManagedObjectReference[] getFilter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createFilter(PropertyCollector.FilterSpec spec, boolean partialUpdates,
        Future<ManagedObjectReference> future) {
        _vlsiStub.createFilter(spec, partialUpdates, future);
    }

    public ManagedObjectReference createFilter(PropertyCollector.FilterSpec spec,
        boolean partialUpdates) {
        throw new UnsupportedOperationException();
    }

    /**
     * Inserts a service instance filter into every call, so authentication is at least
     * checked for the server connection. If any returned object content carries a
     * NotAuthenticated fault in its missing set, the call fails with that fault.
     */
    @Override
    public void retrieveContents(PropertyCollector.FilterSpec[] filterSpecs,
        Future<PropertyCollector.ObjectContent[]> future) {
        // This must be evaluated before the extra spec is appended, because that spec names the
        // ServiceInstance type itself and would make this check true every time. A ServiceInstance
        // object spec with skip set makes it false even when other specs ask for that type.
        boolean siPropsRequested =
            PropertyCollectorUtils.areSrvInstancePropsRequested(filterSpecs, _siRef);

        // Returns a copy one element longer; a null or empty array is rejected with
        // IllegalArgumentException before any request is sent.
        filterSpecs = PropertyCollectorUtils.addServiceInstanceSpec(filterSpecs, _siRef);

        // The intermediate promise lets the raw result be rewritten before the caller's future is
        // completed.
        FuturePromise<PropertyCollector.ObjectContent[]> tap = new FuturePromise<>();

        _vlsiStub.retrieveContents(filterSpecs, tap);

        tap.thenApply(contents -> {
            // Passing the negation drops the stripped ServiceInstance entry only when it ends up
            // empty and the caller never asked for its properties. Example: specs for two VMs
            // yield three contents, the ServiceInstance one holding only serverClock; after
            // stripping it has zero entries and is removed, leaving two. A NotAuthenticated fault
            // found in a missing set is thrown from here, so the mapping fails and the error path
            // runs.
            contents = PropertyCollectorUtils.checkForAuthErrorAndFixResults(contents, _siRef,
                !siPropsRequested);
            // An empty result is reported as null rather than as a zero-length array.
            if (ArrayUtils.isEmpty(contents)) {
                return null;
            }
            return contents;
        }).onSuccess(future::set).onError(future::setException);
    }

    public PropertyCollector.ObjectContent[] retrieveContents(PropertyCollector.FilterSpec[] filterSpecs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkForUpdates(String version, Future<PropertyCollector.UpdateSet> future) {
        _vlsiStub.checkForUpdates(version, future);
    }

    public PropertyCollector.UpdateSet checkForUpdates(String version) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void waitForUpdates(String version, Future<PropertyCollector.UpdateSet> future) {
        _vlsiStub.waitForUpdates(version, future);
    }

    public PropertyCollector.UpdateSet waitForUpdates(String version) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelWaitForUpdates(Future<Void> future) {
        _vlsiStub.cancelWaitForUpdates(future);
    }

    public void cancelWaitForUpdates() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void waitForUpdatesEx(String version, PropertyCollector.WaitOptions options,
        Future<PropertyCollector.UpdateSet> future) {
        _vlsiStub.waitForUpdatesEx(version, options, future);
    }

    public PropertyCollector.UpdateSet waitForUpdatesEx(String version,
        PropertyCollector.WaitOptions options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void retrievePropertiesEx(PropertyCollector.FilterSpec[] filterSpecs,
        PropertyCollector.RetrieveOptions options,
        Future<PropertyCollector.RetrieveResult> future) {

        // The same ordering rule as in retrieveContents applies: this check must see only the
        // caller's own specs.
        boolean siPropsRequested =
            PropertyCollectorUtils.areSrvInstancePropsRequested(filterSpecs, _siRef);

        filterSpecs = PropertyCollectorUtils.addServiceInstanceSpec(filterSpecs, _siRef);

        // As in retrieveContents, the intermediate promise lets the result be rewritten before the
        // caller's future is set.
        FuturePromise<PropertyCollector.RetrieveResult> tab = new FuturePromise<>();

        _vlsiStub.retrievePropertiesEx(filterSpecs, options, tab);

        tab.thenApply(result -> {
            // A null result is forwarded as it is; without this guard, getObjects would throw a
            // NullPointerException.
            if (null == result) {
                return null;
            }
            // Replaces the object array on the returned result, using the same fault check and
            // serverClock stripping as retrieveContents; a null or empty object array is rejected
            // by Validate.notEmpty inside the helper.
            result.setObjects(PropertyCollectorUtils.checkForAuthErrorAndFixResults(
                result.getObjects(), _siRef, !siPropsRequested));
            // When stripping leaves no objects, the whole result becomes null, not just its object
            // array.
            if (ArrayUtils.isEmpty(result.getObjects())) {
                return null;
            }
            return result;
        }).onSuccess(future::set).onError(future::setException);
    }

    public PropertyCollector.RetrieveResult retrievePropertiesEx(PropertyCollector.FilterSpec[] filterSpecs,
        PropertyCollector.RetrieveOptions options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void continueRetrievePropertiesEx(String token,
        Future<PropertyCollector.RetrieveResult> future) {
        _vlsiStub.continueRetrievePropertiesEx(token, future);
    }

    public PropertyCollector.RetrieveResult continueRetrievePropertiesEx(String token) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelRetrievePropertiesEx(String token, Future<Void> future) {
        _vlsiStub.cancelRetrievePropertiesEx(token, future);
    }

    public void cancelRetrievePropertiesEx(String token) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createPropertyCollector(Future<ManagedObjectReference> future) {
        _vlsiStub.createPropertyCollector(future);
    }

    public ManagedObjectReference createPropertyCollector() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void destroy(Future<Void> future) {
        _vlsiStub.destroy(future);
    }

    public void destroy() {
        throw new UnsupportedOperationException();
    }

    // #####################################################################
    // Implementation of Stub interface
    // #####################################################################
    @Override
    public ManagedObjectReference _getRef() {
        // Returns the wrapped collector's reference, so the proxy is addressed as the same managed
        // object.
        return _vlsiStub._getRef();
    }

    /**
     * This method and getResponseContext cast the wrapped collector to the client Stub interface;
     * a delegate that does not implement it fails with ClassCastException at call time.
     */
    @Override
    public void setRequestContext(RequestContext ctx) {
        ((Stub) _vlsiStub).setRequestContext(ctx);
    }

    @Override
    public ResponseContext getResponseContext() {
        return ((Stub) _vlsiStub).getResponseContext();
    }

    // #####################################################################
    // Delegation to com.vmware.vim.vmomi.core.Stub
    // #####################################################################
    public void _setRequestContext(RequestContext requestContext) {
        ((com.vmware.vim.vmomi.core.Stub) _vlsiStub)._setRequestContext(requestContext);
    }

    /**
     * These methods cast to the core Stub interface instead, a second type the wrapped collector
     * must also implement for them to work.
     */
    public RequestContext _getRequestContext() {
        return ((com.vmware.vim.vmomi.core.Stub) _vlsiStub)._getRequestContext();
    }

    public ResponseContext _getResponseContext() {
        return ((com.vmware.vim.vmomi.core.Stub) _vlsiStub)._getResponseContext();
    }

    public Class<? extends ManagedObject> _getManagedObjectClass() {
        return ((com.vmware.vim.vmomi.core.Stub) _vlsiStub)._getManagedObjectClass();
    }
}
