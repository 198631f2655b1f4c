/*
 * Indexes the recorded calls of one server GUID so replay can find a result for a live call.
 * process reads every request directory under opIdDir/guid into CallRecords and groups them in a
 * map keyed by the records themselves. CallRecord equality covers method, target and arguments, so
 * identical calls share one queue ordered by invocation time. lookup builds a key from the live
 * call and polls that queue, so repeated identical calls receive the recorded results oldest
 * first, each exactly once.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi.record;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmomiRecordLookup {
    private static final Logger LOGGER = LoggerFactory.getLogger(VmomiRecordLookup.class);
    private static final Comparator<CallRecord> COMPARATOR = Comparator
            .comparingLong(CallRecord::getInstant);

    private final String _guid;
    private final Map<CallRecord, PriorityBlockingQueue<CallRecord>> _lookup;

    private static Map<CallRecord, PriorityBlockingQueue<CallRecord>> process(
            File guidDir,
            VmodlContext context,
            VmodlVersion version)
            throws IOException {
        final Map<CallRecord, PriorityBlockingQueue<CallRecord>> result = new HashMap<>();
        try (DirectoryStream<Path> requestPaths = Files
                .newDirectoryStream(guidDir.toPath(), VmomiCallRecorder.REQUEST_FILE_PREFIX + "*")) {
            for (Path path : requestPaths) {
                final File requestDir = path.toFile();
                final CallRecord cr = CallRecord.deserializeFromFile(requestDir, context, version);

                // The first record read for a call becomes the map key, and later equal records
                // join its queue; the initial capacity of 8 only sizes the queue.
                final PriorityBlockingQueue<CallRecord> queue = result
                        .computeIfAbsent(cr, key -> new PriorityBlockingQueue<>(8, COMPARATOR));
                queue.put(cr);
            }
        }
        return result;
    }

    public VmomiRecordLookup(
            File opIdDir,
            String guid,
            VmodlContext context,
            VmodlVersion version)
            throws IOException {
        _guid = guid;
        final File guidDir = new File(opIdDir, guid);
        _lookup = process(guidDir, context, version);
    }

    public CallRecord lookup(
            Method method,
            ManagedObjectReference thisRef,
            Object[] args,
            VmodlContext context) {
        // The trailing Future is dropped to match how arguments were recorded; response, fault and
        // instant are null because the key is only compared, never queued.
        final CallRecord key = new CallRecord(method, thisRef, Arrays.copyOf(args, args.length - 1), null, null, null,
                context);

        final PriorityBlockingQueue<CallRecord> pbq = _lookup.get(key);
        if (null == pbq) {
            LOGGER.warn("No queue found for key '{}', guid '{}'.", key, _guid);
            return null;
        } else {
            // poll removes the record it returns; with two recorded identical calls at instants
            // 100 and 200, the first lookup gets 100, the second 200 and a third gets null.
            final CallRecord result = pbq.poll();
            if (null == result) {
                LOGGER.warn("No record found for key '{}', guid '{}'.", key, _guid);
            }
            return result;
        }
    }
}
