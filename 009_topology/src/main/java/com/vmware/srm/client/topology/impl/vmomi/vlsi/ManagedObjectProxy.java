package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.Stub;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.ResponseContext;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class of the generated managed object stubs.
 */
public class ManagedObjectProxy implements ManagedObject, Stub {
   /**
    * Equality, hash code and text form all come from this reference. Two stubs for the same
    * reference are equal even when they are different generated classes.
    */
   private final ManagedObjectReference _moRef;
   private final AtomicReference<RequestContext> _requestContext =
            new AtomicReference<RequestContext>();

   protected ManagedObjectProxy(ManagedObjectReference moRef) {
      _moRef = moRef;
   }

   /**
    * Returns {@link ManagedObjectReference} for the {@link ManagedObject} associated
    * with this stub.
    *
    * @return the {@link ManagedObjectReference} for this stub.
    */
   @Override
   public final ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public final String toString() {
      return _moRef.toString();
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Any ManagedObjectProxy subclass may compare equal, not only the same generated class.
      if ((o instanceof ManagedObjectProxy) == false) {
         return false;
      }
      final ManagedObjectProxy that = (ManagedObjectProxy) o;
      return _moRef.equals(that._moRef);
   }

   @Override
   public final int hashCode() {
      return _moRef.hashCode();
   }

   /**
    * Final so generated subclasses cannot replace object identity, cloning or finalization
    * behaviour.
    */
   @Override
   protected final Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   @Override
   protected final void finalize() throws Throwable {
      super.finalize();
   }

   /*
    * Methods from Stub
    */

   /**
    * Set the RequestContext associated with this stub. The given context is merged with the
    * existing one: if the new context has no sign info while the existing one has, a copy of the
    * existing context is updated with the new entries; otherwise the new context is used and
    * missing entries are taken from the existing one.
    *
    * @param requestContext - The context to include with requests made with this stub.
    */
   public final void _setRequestContext(RequestContext requestContext) {
      // updateAndGet may run this function more than once when threads race, so the stored context
      // is never written in place. It is either replaced or cloned first. Re-running the
      // putIfAbsent merge on the caller's context gives the same result.
      _requestContext.updateAndGet(prev -> {
         if (prev == null) {
            return requestContext;
         }
         if (requestContext == null) {
            return prev;
         }
         // A context without sign info must not drop existing signing. For example, adding an
         // operationID after authentication data keeps the signature. In this branch the new
         // entries overwrite the old ones on the copy.
         if (requestContext.getSignInfo() == null && prev.getSignInfo() != null) {
            prev = prev.clone();
            requestContext.forEach(prev::put);
            return prev;
         }
         // Here the new context wins on conflicting keys, and old entries only fill gaps. The
         // caller's context object is modified and then stored.
         prev.forEach(requestContext::putIfAbsent);
         return requestContext;
      });
   }

   /**
    * Returns the RequestContext associated with this stub.
    *
    * @return - the request context object to be sent in the header of message
    */
   public final RequestContext _getRequestContext() {
      return _requestContext.get();
   }

   /**
    * Not supported; use {@link #_setRequestContext(RequestContext)}.
    */
   @Override
   public final void setRequestContext(RequestContext requestContext) {
      throw new UnsupportedOperationException();
   }

   /**
    * Not supported.
    */
   @Override
   public final ResponseContext getResponseContext() {
      throw new UnsupportedOperationException();
   }

   /**
    * Not supported.
    */
   public final ResponseContext _getResponseContext() {
      throw new UnsupportedOperationException();
   }

   public final Class<? extends ManagedObject> _getManagedObjectClass() {
      throw new UnsupportedOperationException();
   }
}
