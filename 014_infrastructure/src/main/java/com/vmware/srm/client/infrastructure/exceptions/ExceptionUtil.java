/*
 * Builds localized runtime errors from message keys and rewrites faults into errors a user can act
 * on. checkNoPermission turns a missing-permission fault into a message naming the privilege and
 * the object. checkNotAuthenticated maps a session fault to SrmNotAuthenticatedException. Both
 * search the whole cause chain through find.
 */
package com.vmware.srm.client.infrastructure.exceptions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.impl.common.SrmNotAuthenticatedException;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

/** Errors for the user, localized. */
public class ExceptionUtil {

   /** Nulls are dropped: null for none, the error itself for one, else a CompositeException. */
   public static Exception combine(Exception... errors) {
      // For example, combine(null, a) gives a, and combine(a, null, b) gives a CompositeException
      // of a and b. A call with no arguments, or with only nulls, gives null.
      Exception[] present = Arrays.stream(errors).filter(Objects::nonNull).toArray(Exception[]::new);
      if (present.length == 0) {
         return null;
      }
      return present.length == 1 ? present[0] : new CompositeException(present);
   }

   public static RuntimeException getRuntimeException(String l10nKey) {
      return new RuntimeException(L10N.localize(l10nKey));
   }

   public static RuntimeException getRuntimeException() {
      return getRuntimeException("error.generic");
   }

   public static RuntimeException getSrmNotPairedException(String serverGuid) {
      return new RuntimeException(L10N.localize("error.srmNotPaired", serverGuid));
   }

   public static Exception getSrmNotFoundException() {
      return getRuntimeException("error.srmNotFound");
   }

   public static Exception getNoConnectionError(URI serverUrl) {
      return new RuntimeException(L10N.localize("error.noConnection", serverUrl));
   }

   /**
    * Resolves with the error to show: a missing permission becomes a message naming the
    * privilege and the object, any other error stays as it is.
    */
   public static Promise<Exception> checkNoPermission(Exception e, ServersView view) {
      NoPermission fault = find(e, NoPermission.class);
      // A NotAuthenticated is also a NoPermission, so it is excluded here and left to
      // checkNotAuthenticated. A fault without an object has nothing to name, so the error passes
      // through unchanged.
      if (fault == null || fault instanceof NotAuthenticated || fault.getObject() == null) {
         return Promises.resolve(e);
      }
      // materialize keeps a failed name lookup from rejecting; in that case the message shows the
      // reference's value instead of the name. The original error stays the cause of the new one.
      return PCUtil.<String>retrieveProperty(view, fault.getObject(), "name").materialize()
            .thenApply(name -> new RuntimeException(L10N.localize("error.noPermission",
                  fault.getPrivilegeId(),
                  name.isSuccessful() ? name.getResult() : fault.getObject().getValue()), e));
   }

   /** A failure for a missing session becomes an {@link SrmNotAuthenticatedException}. */
   public static <T> Promise<T> checkNotAuthenticated(Promise<T> promise) {
      return promise.materialize().thenCompose(result -> {
         if (result.isSuccessful()) {
            return Promises.resolve(result.getResult());
         }
         // A NotAuthenticated anywhere in the cause chain counts. One that is already an
         // SrmNotAuthenticatedException is not wrapped again; the original error is rejected
         // unchanged.
         NotAuthenticated fault = find(result.getError(), NotAuthenticated.class);
         return Promises.reject(fault == null || fault instanceof SrmNotAuthenticatedException
               ? result.getError() : new SrmNotAuthenticatedException(fault));
      });
   }

   private static <E> E find(Throwable e, Class<E> type) {
      // Walks from the outer error inward and returns the first match. The walk ends at a null
      // cause or at a throwable that is its own cause, so it cannot loop there.
      for (; e != null; e = e.getCause() == e ? null : e.getCause()) {
         if (type.isInstance(e)) {
            return type.cast(e);
         }
      }
      return null;
   }
}
