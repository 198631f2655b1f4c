/*
 * Hands out SAML tokens, token-authenticated VMOMI stubs and vAPI security contexts, backed by a
 * security token service that can be set or replaced after construction. Each public operation
 * except getSts and dispose first checks disposal. It then reads the current STS once from an
 * atomic reference and rejects with IllegalStateException("sts") when none is set. The actual work
 * goes to the shared SSO token manager. The login methods go through doLogin, which discards
 * tokens acquired against an STS replaced meanwhile. setSts and dispose release tokens and dispose
 * the STS they remove.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.sso.DrSecurityTokenService;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VlsiClientUtils;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.vmomi.core.Stub;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link TokenProvider} interface. It allows
 * late binding of STS.
 *
 */
public class TokenProviderImpl implements TokenProvider, Disposable {
   private static final Logger LOGGER = LoggerFactory.getLogger(TokenProviderImpl.class);

   // DR STS
   private final AtomicReference<DrSecurityTokenService> _stsRef = new AtomicReference<>(null);
   /**
    * Set once by dispose. After that, every checked method throws a RuntimeException.
    */
   private final AtomicBoolean _disposed = new AtomicBoolean(false);

   @Override
   public Promise<SamlToken> getToken() {
      checkIfDisposed();

      // The STS is read into a local once, so one call uses the same STS throughout even if setSts
      // swaps the reference concurrently.
      DrSecurityTokenService sts = _stsRef.get();
      if (sts == null) {
         return Promises.reject(new IllegalStateException("sts"));
      }

      return getToken(sts);
   }

   private Promise<SamlToken> getToken(DrSecurityTokenService sts) {
      // A null token from the manager becomes AuthenticationTokenNotAvailable carrying the STS
      // URL, so callers never receive a null token.
      return Promises.from(() -> SsoFacade.getTokenManager().getCurrentTokenFor(sts))
            .thenApply(token -> {
               if (token == null) {
                  throw new AuthenticationTokenNotAvailable(sts.getUrl());
               }
               return token;
            });
   }

   /**
    * loginFunc receives the STS captured at call time. materialize lets the check below run for
    * both success and failure.
    */
   protected Promise<SamlToken> doLogin(Function<DrSecurityTokenService, Promise<SamlToken>> loginFunc) {
      checkIfDisposed();

      DrSecurityTokenService sts = _stsRef.get();
      if (sts == null) {
         return Promises.reject(new IllegalStateException("sts"));
      }

      return loginFunc.apply(sts)
            .materialize()
            .thenApply(pr -> {
               // Identity check. If setSts or dispose replaced the STS while the login was in
               // flight, the token from the old STS is released and the call fails, so no caller
               // holds a token tied to a replaced STS.
               if (_stsRef.get() != sts) {
                  SsoFacade.getTokenManager().releaseToken(sts);
                  throw new RuntimeException(this + " is disposed or STS changed.");
               }
               if (pr.getError() != null) {

                  Exception e = pr.getError();
                  LOGGER.warn("Failed to acquire token by credentials", e);

                  // Rejected credentials become InvalidCredentialsException; every other failure
                  // is wrapped in AcquireTokenFailed with the STS URL.
                  if (e instanceof AuthenticationFailedException) {
                     throw new InvalidCredentialsException(e);
                  } else {
                     throw new AcquireTokenFailed(sts.getUrl(), e);
                  }
               }
               return pr.getResult();
            });
   }

   @Override
   public Promise<SamlToken> loginWith(String username, String password) {
      return doLogin(stsClient -> Promises.from(() -> SsoFacade
            .getTokenManager().acquireToken(stsClient, username,password)));
   }

   @Override
   public Promise<SamlToken> loginWith(SamlToken suToken, SamlToken actAsToken) {
      return doLogin(stsClient -> Promises.from(() -> SsoFacade
            .getTokenManager().acquireImpersonatingToken(stsClient, suToken, actAsToken)));
   }

   @Override
   public Promise<SamlToken> loginWith(X509Certificate certificate, PrivateKey key) {
      return doLogin(stsClient -> Promises.from(() -> SsoFacade
            .getTokenManager().acquireTokenByCertificate(stsClient)));
   }

   /**
    * Blocking form of {@link #loginWith(String, String)}; a failed login is thrown.
    */
   public void login(String username, String password) {
      SyncUtils.getSync(loginWith(username, password));
   }

   /**
    * Blocking form of {@link #loginWith(SamlToken, SamlToken)}; a failed login is thrown.
    */
   public void login(SamlToken suToken, SamlToken actAsToken) {
      SyncUtils.getSync(loginWith(suToken, actAsToken));
   }

   @Override
   public PrivateKey getPrivateKey() {
      checkIfDisposed();
      DrSecurityTokenService sts = _stsRef.get();
      // Unlike the token methods, a missing STS yields null here instead of an error.
      return sts == null ? null : sts.getPrivateKey();
   }

   @Override
   public Promise<SamlToken> acquireDelegatedToken(String delegateTo) {
      checkIfDisposed();
      DrSecurityTokenService sts = _stsRef.get();
      if (sts == null) {
         return Promises.reject(new IllegalStateException("sts"));
      }

      return Promises.from(
            () -> SsoFacade.getTokenManager().acquireDelegatedToken(sts, delegateTo))
            .thenApply(token -> {
               if (token == null) {
                  throw new AuthenticationTokenNotAvailable(sts.getUrl());
               }
               return token;
            });
   }

   @Override
   public Promise<SamlToken> acquireBearerToken() {
      checkIfDisposed();
      DrSecurityTokenService sts = _stsRef.get();
      if (sts == null) {
         return Promises.reject(new IllegalStateException("sts"));
      }

      return Promises.from(() -> SsoFacade.getTokenManager().acquireBearerToken(sts))
            .thenApply(token -> {
               if (token == null) {
                  throw new AuthenticationTokenNotAvailable(sts.getUrl());
               }
               return token;
            });
   }

   @Override
   public <T extends ManagedObject> Promise<T> createLoginStub(T stub) {
      checkIfDisposed();

      DrSecurityTokenService sts = _stsRef.get();
      if (sts == null) {
         return Promises.reject(new IllegalStateException("sts"));
      }

      return getToken(sts)
            .thenApply(token -> {
               // Mutates the given stub by attaching the current token and the STS private key,
               // and returns the same instance.
               VlsiClientUtils.setAuthenticationData((Stub)stub, token, sts.getPrivateKey());

               return stub;
            });
   }

   @Override
   public Promise<ExecutionContext.SecurityContext> createSecurityContext() {
      checkIfDisposed();

      DrSecurityTokenService sts = _stsRef.get();
      if (sts == null) {
         return Promises.reject(new IllegalStateException("sts"));
      }

      return getToken(sts)
            .thenApply(token -> SecurityContextFactory.createSamlSecurityContext(token, sts.getPrivateKey()));
   }

   public void setSts(DrSecurityTokenService sts) {
      // A null argument throws IllegalArgumentException before any state changes.
      Validate.notNull(sts, "sts");

      checkIfDisposed();

      // The atomic swap means only one STS is held. The replaced one has its token released and is
      // disposed.
      DrSecurityTokenService prev = _stsRef.getAndSet(sts);
      if (prev != null) {
         disposeSts(prev);
      }

      // Handles dispose running between the first check and the swap. The STS just stored would
      // otherwise stay live, so it is disposed here and the call then throws.
      if (_disposed.get()) {
         disposeSts(sts);
         checkIfDisposed();
      }
   }

   public DrSecurityTokenService getSts() {
      return _stsRef.get();
   }

   @Override
   public void dispose() {
      // getAndSet makes dispose run its body once; later calls return immediately.
      if (_disposed.getAndSet(true)) {
         return;
      }

      // Clearing the reference also makes any in-flight doLogin see a changed STS and release its
      // token.
      DrSecurityTokenService sts = _stsRef.getAndSet(null);
      if (sts != null) {
         disposeSts(sts);
      }
   }

   private void checkIfDisposed() {
      if (_disposed.get()) {
         throw new RuntimeException(this + " is disposed.");
      }
   }

   private void disposeSts(DrSecurityTokenService sts) {
      // A failed token release is only logged; the finally block still disposes the STS.
      try {
         SsoFacade.getTokenManager().releaseToken(sts);
      } catch (Exception exc) {
         LOGGER.warn("Failed to dispose '{}'", sts, exc);
      } finally {
         sts.dispose();
      }
   }
}
