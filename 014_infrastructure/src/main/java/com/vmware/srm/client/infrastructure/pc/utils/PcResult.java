package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.function.Function;

/**
 * Properties retrieved for a set of objects, with the errors of the objects, properties or
 * servers that failed.
 */
public interface PcResult {

   /** Thrown when properties of a managed object could not be retrieved. */
   class PcResultException extends RuntimeException {

      private static final long serialVersionUID = 1L;

      public final ManagedObjectReference moRef;

      public PcResultException(ManagedObjectReference moRef, Throwable cause) {
         super(MessageFormat.format("Unable to retrieve properties for {0}", moRef), cause);
         this.moRef = moRef;
      }

      public PcResultException(ManagedObjectReference moRef, String property, Throwable cause) {
         super(MessageFormat.format("Unable to get property ''{0}'' for {1}", property, moRef),
               cause);
         this.moRef = moRef;
      }
   }

   /** The requested objects and those reached by traversal. */
   Collection<ManagedObjectReference> getMoRefs();

   /** The error of a whole server, null if it answered. */
   Exception getErrorForGuid(String guid);

   /**
    * The value, null when the server returned none.
    *
    * @throws PcResultException if the object, its server or this property failed
    * @throws IllegalArgumentException if the object is not part of the result
    */
   <T> T getProperty(ManagedObjectReference moRef, String propName);

   /**
    * Like {@link #getProperty}, but a failure goes to errorHandler with its cause: null from the
    * handler gives null, else the returned exception is thrown.
    */
   default <T> T tryGetProperty(ManagedObjectReference moRef, String propName,
         Function<Throwable, RuntimeException> errorHandler) {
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

   /** Null on any retrieval failure. */
   default <T> T tryGetProperty(ManagedObjectReference moRef, String propName) {
      return tryGetProperty(moRef, propName, e -> null);
   }
}
