/*
 * Records live VMODL method calls to disk when a system property names an existing, writable
 * directory. methodInvoked runs after each call, needs an operation ID from OpIdAccessor, and
 * waits for setGuid before building a RecordTask. An async consumer runs that task, which writes
 * the version file and one request directory under record path/opId/guid, the layout that replay
 * reads back. setVersion must have been called before a task runs, because run reads _version.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi.record;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.utilities.AsyncConsumer;
import com.vmware.dr.ui.tools.utilities.OpIdAccessor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vmomi call recorder is responsible for recording calls to vmomi services.
 */
public class VmomiCallRecorder {
    private class RecordTask implements Runnable
    {
        private final File _guidDir;
        private final String _opId;
        private final CallRecord _record;

        private RecordTask(
                final File recordRootDir,
                final String opId,
                final String guid,
                final Method method,
                final ManagedObjectReference thisRef,
                final Object[] args,
                final Object response,
                final Exception fault,
                final Date instant) {
            final File opIdDir = new File(recordRootDir, opId);
            _guidDir = new File(opIdDir, guid);
            _opId = opId;
            // The record is built at submission time, while writing happens later on the consumer.
            _record = new CallRecord(method, thisRef, args, response, fault, instant, _vmodlContext);
        }

        @Override
        public void run() {
            // Creates the opId and GUID levels together; CallRecord.serializeToFile only creates
            // the final request level.
            _guidDir.mkdirs();
            final File versionFile = new File(_guidDir, VERSION_FILE);
            final String versionToString = _version.getNamespace() + "/" + _version.getVersionId();
            try {
                // createFile fails when the file exists, so only the first task for a GUID writes
                // the version and later ones land in the empty catch; a later setVersion never
                // changes a written file.
                Files.createFile(versionFile.toPath());
                FileUtils.writeStringToFile(versionFile, versionToString, StandardCharsets.UTF_8);
            } catch (FileAlreadyExistsException e) {
                // do nothing
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The number is taken when the task runs and REQ_ID is shared by all recorders, so
            // names are unique within the process: the first recorded call anywhere gets
            // request-0. Replay orders identical calls by stored instant, not by this number.
            CallRecord.serializeToFile(_record, new File(_guidDir, REQUEST_FILE_PREFIX + REQ_ID.getAndIncrement()),
                    _version);
        }

        @Override
        public String toString() {
            return "RecordTask{" +
                    "_guidDir=" + _guidDir +
                    ", _opId='" + _opId + '\'' +
                    ", _record=" + _record +
                    '}';
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(VmomiCallRecorder.class);

    private static final String RECORD_PATH_KEY = "com.vmware.dr.client.recordpath";

    private static final AtomicLong REQ_ID = new AtomicLong(0);

    /**
     * Fixed once in the static block; null means recording is disabled and methodInvoked returns
     * at once.
     */
    private static File RECORD_PATH;

    public static final String REQUEST_FILE_PREFIX = "request-";
    public static final String VERSION_FILE = "vmomi-version";

    private static final AsyncConsumer<Runnable> ASYNC_RECORDER;

    static {
        final String recordPathVal = System.getProperty(RECORD_PATH_KEY);
        // A missing, non-directory or unwritable path only logs a warning and disables recording
        // rather than failing class loading.
        if (StringUtils.isNotEmpty(recordPathVal)) {
            final File recordPath = new File(recordPathVal);
            if (!recordPath.exists()) {
                LOGGER.warn("Record path '{}' does not exist.", recordPath);
                RECORD_PATH = null;
            } else if (!recordPath.isDirectory()) {
                LOGGER.warn("Record path '{}' is not a directory.", recordPath);
                RECORD_PATH = null;
            } else if (!recordPath.canWrite()) {
                LOGGER.warn("Record path '{}' cannot be written to.", recordPath);
                RECORD_PATH = null;
            } else {
                RECORD_PATH = recordPath;
            }
        } else {
            RECORD_PATH = null;
        }

        // Each submitted task simply runs; a thrown error reaches handleError and is logged, so
        // recording failures never reach the recorded call.
        ASYNC_RECORDER = new AsyncConsumer<Runnable>(Runnable::run) {
            @Override
            protected void handleError(Throwable t, Runnable item) {
                LOGGER.warn("'{}' failed with: ", item, t);
            }
        };
    }

    public static boolean isEnabled() {
        return null != RECORD_PATH;
    }

    public static File getRecordPath() {
        return RECORD_PATH;
    }

    /**
     * Volatile because setVersion and RecordTask.run can execute on different threads.
     */
    private volatile VmodlVersion _version;
    private final PromiseImpl<String> _setGuid = new PromiseImpl<>();
    private final VmodlContext _vmodlContext;

    public VmomiCallRecorder(final VmodlContext vmodlContext) {
        _vmodlContext = vmodlContext;
    }

    public void setVersion(final VmodlVersion version) {
        _version = version;
    }

    public void setGuid(final String guid) {
        // A null GUID becomes "no-guid" so the directory name is never null; resolving the promise
        // releases all recordings waiting in methodInvoked.
        _setGuid.setResult(guid == null ? "no-guid" : guid);
    }

    public void methodInvoked(
            final ManagedObjectReference targetRef,
            final Method method,
            final Object[] args,
            final Object result,
            final Exception fault,
            final Date startTime) {
        if (!isEnabled()) {
            return;
        }

        final String opId = OpIdAccessor.get();
        if (StringUtils.isEmpty(opId)) {
            LOGGER.warn("No opId defined for invocation '{}' for '{}' with '{}'", method, targetRef, args);
            return;
        }

        // Calls made before setGuid are held until the GUID arrives and are recorded then.
        _setGuid.onSuccess(guid -> {
            final ManagedObjectReference finalRef;
            // A reference without a server GUID gets the recorded one, matching replay, which
            // stamps its own GUID on every reference.
            if (targetRef.getServerGuid() == null) {
                finalRef = new ManagedObjectReference(targetRef.getType(), targetRef.getValue(), guid);
            } else {
                finalRef = targetRef;
            }

            final RecordTask task = new RecordTask(RECORD_PATH, opId, guid, method,
                    finalRef, Arrays.copyOf(args, args.length - 1), result, fault, startTime);

            ASYNC_RECORDER.accept(task);
        });
    }
}
