/*
 * Describes the outcome of a property-collector query over several managed object references.
 * Callers read properties per reference, and retrieval failures surface as PcResultException. The
 * tryGetProperty defaults let a caller map or ignore such a failure instead of propagating it.
 */
package com.vmware.srm.o11n.util.pcutil;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.function.Function;

public interface PcResult {

    // Thrown when properties of a managed object could not be retrieved
    class PcResultException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public final ManagedObjectReference moRef;

        public PcResultException(ManagedObjectReference moRef, Throwable cause) {
            super(MessageFormat.format("Unable to retrieve properties for {0}", moRef.toString()), cause);
            this.moRef = moRef;
        }

        public PcResultException(ManagedObjectReference moRef, String property, Throwable cause) {
            // In MessageFormat a doubled quote prints as one quote, so the output reads e.g.
            // Unable to get property 'name' for ...
            super(MessageFormat.format("Unable to get property ''{0}'' for {1}", property, moRef), cause);
            this.moRef = moRef;
        }
    }

    /**
     * Not a subclass of PcResultException, so tryGetProperty does not catch it and it always
     * propagates.
     */
    class UnknownPropertyException extends RuntimeException {

        public final ManagedObjectReference moRef;
        public final String property;

        public UnknownPropertyException(ManagedObjectReference moRef, String property) {
            super(MessageFormat.format("Unknown property ''{0}'' for {1}", property, moRef));
            this.moRef = moRef;
            this.property = property;
        }
    }

    Collection<ManagedObjectReference> getMoRefs();

    Exception getErrorForGuid(String guid);

    <T> T getProperty(ManagedObjectReference moRef, String propName) throws PcResultException;

    /**
     * The handler gets the underlying cause, not the wrapper. Returning null makes this method
     * return null; returning an exception makes it throw that exception.
     */
    default <T> T tryGetProperty(ManagedObjectReference moRef, String propName, Function<Throwable, RuntimeException> errorHandler) {
        try {
            return getProperty(moRef, propName);
        } catch (PcResultException e) {
            RuntimeException error = errorHandler.apply(e.getCause());
            if (error == null) {
                return null;
            }
            throw error;
        }
    }

    default <T> T tryGetProperty(ManagedObjectReference moRef, String propName) {
        // Swallows every PcResultException, so null here can mean either a failed lookup or a
        // property whose value is null.
        return tryGetProperty(moRef, propName, e -> null);
    }
}
