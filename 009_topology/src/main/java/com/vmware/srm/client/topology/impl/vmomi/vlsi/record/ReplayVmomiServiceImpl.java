/*
 * Answers managed-object stub calls from previously recorded calls instead of contacting a server.
 * createStub builds proxies that send every invocation to intercept. intercept looks up a
 * CallRecord for the method, target and arguments and completes the call's trailing Future with
 * the recorded response or fault. The recorded VMODL version and the record index are built lazily
 * from the directory named by the server GUID under the operation directory, and building the
 * index loads the version first. Subclasses supply how content is fetched from the
 * service-instance stub and how the GUID is read from that content.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi.record;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.ManagedObjectProxy;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.StubCreator;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VlsiClientUtils;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Vmomi replay service abstract class answering stub calls from recorded call data.
*/
public abstract class ReplayVmomiServiceImpl<S extends ManagedObject, D extends DataObject>
        implements Service<S, D>, MethodInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplayVmomiServiceImpl.class);

    private final URI _url;
    private final String _guid;
    private final VmodlContext _context;
    private final ManagedObjectReference _siRef;

    private final ExecuteOnceOpWrapper<VmodlVersion> _versionCreator;
    private final ExecuteOnceOpWrapper<VmomiRecordLookup> _lookupCreator;

    /**
     * Parses the file the recorder writes as namespace and version ID joined by "/"; any text with
     * other than exactly one "/" is rejected, as is a pair unknown to the context's version map.
     */
    private static VmodlVersion loadVersion(File guidDir, VmodlContext context)
            throws IOException {
        final String versionString = FileUtils.readFileToString(
                new File(guidDir, VmomiCallRecorder.VERSION_FILE), StandardCharsets.UTF_8);
        final String[] parts = versionString.split("/");
        if (2 != parts.length) {
            throw new RuntimeException("Invalid version string '" + versionString + "'");
        }
        final String ns = parts[0];
        final String vid = parts[1];
        final VmodlVersion vv = context.getVmodlVersionMap().findVersion(ns, vid);
        if (null == vv) {
            throw new RuntimeException("No version found for '" + versionString + "'");
        }
        return vv;
}

    /**
     * Constructs the replay service.
     *
     * @param opIdDir directory holding the records of an operation ID
     * @param url the server URL
     * @param guid the server GUID
     * @param siRef Service Instance Reference used to create the Service Instance Stub
     * @param context VmodlContext that provides binding context necessary for binding class maps
     */
    protected ReplayVmomiServiceImpl(
            final File opIdDir,
            final URI url,
            final String guid,
            final ManagedObjectReference siRef,
            final VmodlContext context) {
        _url = url;
        _guid = guid;
        // The reference is rebuilt with the constructor's GUID so stubs carry the same server GUID
        // the recorder stamped on recorded references.
        _siRef = new ManagedObjectReference(siRef.getType(), siRef.getValue(), guid);
        _context = context;

        final File guidDir = new File(opIdDir, guid);

        // Reading the directory is deferred until first use, so constructing the service touches
        // no files; the lookup's supplier pulls the version through _versionCreator because the
        // index needs it to deserialize.
        _versionCreator = new ExecuteOnceOpWrapper<>(() -> loadVersion(guidDir, _context));
        _lookupCreator = new ExecuteOnceOpWrapper<>(
                () -> new VmomiRecordLookup(opIdDir, _guid, _context, _versionCreator.invoke().get()));
    }

    @Override
    public URI getServerUrl() {
        return _url;
    }

    @Override
    public <T extends ManagedObject> T createStub(ManagedObjectReference moRef) {
        final ManagedObjectType moType = VlsiClientUtils.getType(moRef, _context.getVmodlTypeMap());
        final Class<T> moBackingClass = moType.getTypeClass();
        return StubCreator.create(moRef, moBackingClass, this);
    }

    @Override
    public Promise<S> getServiceInstance() {
        return getContent().thenApply(content -> {
            // The content itself comes from the recording, so this check catches a recording made
            // against a different server than the one requested.
            final String guid = getServerGuid(content);
            if (!_guid.equals(guid)) {
                final String msg = "Ctor guid and content guid differ. '" + _guid + "' != '" + guid + "'";
                LOGGER.error(msg);
                throw new RuntimeException(msg);
            }
            final ManagedObjectReference siRef = new ManagedObjectReference(_siRef.getType(), _siRef.getValue(), guid);
            return createStub(siRef);
        });
    }

    @Override
    public final Promise<D> getContent() {
        // Goes through a replayed stub, so retrieving content is itself answered from recorded
        // calls.
        return retrieveContent(createStub(this._siRef));
    }

    protected abstract String getServerGuid(D content);

    protected abstract Promise<D> retrieveContent(S serviceInstance);

    @Override
    public Promise<VmodlVersion> getVersion() {
        return Promises.resolve(_versionCreator.invoke().get());
    }

    @Override
    public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy) {
        // Async stub calls pass the result Future as the last argument; it is required here,
        // excluded from the lookup key, and is the only channel for the result.
        Validate.notEmpty(args, "args");
        Validate.notEmpty(args);
        Validate.isTrue(args[args.length - 1] instanceof Future);

        // Every stub from createStub is a ManagedObjectProxy, whose reference identifies the call
        // target in the lookup.
        final ManagedObjectProxy moProxy = (ManagedObjectProxy) proxy;
        final ManagedObjectReference moRef = moProxy._getRef();
        final VmomiRecordLookup vrl = _lookupCreator.invoke().get();
        final CallRecord cr = vrl.lookup(method, moRef, args, _context);
        final Future<?> f = (Future<?>) args[args.length - 1];
        // A missing record is reported through the future rather than thrown, so the caller sees
        // it as a failed call.
        if (null == cr) {
            final String argsToString = Arrays.toString(args);
            LOGGER.error("Failed to lookup method '{}' with args '{}' for ref '{}'", method, argsToString, moRef);
            f.setException(new RuntimeException("Failed to lookup method " + method + " for " + moRef));
        } else {
            cr.completeFuture(f);
        }
        // The real result has already been set on the future; the proxy's return value carries
        // nothing.
        return null;
    }
}
