package com.vmware.srm.client.topology.impl.utils;

import com.vmware.srm.client.topology.client.Topology;

import java.util.Arrays;

public class Exceptions {

    /**
     * A RuntimeException is returned unchanged and a checked exception is wrapped in
     * TopologyException. Any other Throwable is wrapped twice. A null argument throws
     * NullPointerException.
     */
    public static RuntimeException getRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException)e;
        }

        if (e instanceof Exception) {
            return fixStackTrace(new Topology.TopologyException((Exception)e));
        }

        RuntimeException wrapper = new RuntimeException(e.getLocalizedMessage(), e);

        Topology.TopologyException te = new Topology.TopologyException(fixStackTrace(wrapper));
        // Gives the outer exception the wrapper's trimmed trace, so both start at the caller.
        te.setStackTrace(wrapper.getStackTrace());
        return te;
    }

    /**
     * Drops the top frame, which belongs to the wrapping call. An empty trace is left as it is.
     */
    public static <E extends RuntimeException> E fixStackTrace(E e) {
        // The stack trace is shifted due to the exception wrapping.
        // So one extra frame is added to the top.
        // Remove this frame from the stack trace:
        StackTraceElement[] stackTrace = e.getStackTrace();
        int length = stackTrace.length;
        if (length > 0) {
            StackTraceElement[] newTrace = Arrays.copyOfRange(stackTrace, 1, length);
            e.setStackTrace(newTrace);
        }
        return e;
    }
}
