package com.vmware.srm.vcops.connections.utils;

public class ExceptionUtils {

    /**
     * The throwable itself when it is unchecked, else wrapped, so callers can write {@code throw getRuntimeException(e)}.
     */
    public static RuntimeException getRuntimeException(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
}
