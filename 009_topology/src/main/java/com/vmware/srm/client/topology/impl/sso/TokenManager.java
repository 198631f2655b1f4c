package com.vmware.srm.client.topology.impl.sso;

import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.srm.client.topology.impl.utils.RefreshManager;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;

public class TokenManager extends RefreshManager<SecurityTokenService, SamlToken> {

   public static class TokenRequestExists extends RuntimeException {

      private static final long serialVersionUID = 4659085900698244169L;

      public TokenRequestExists() {
         super(L10N.localize("tokenManager.requestExists"));
      }
   }

   /**
    * 3600 × 8 = 28800 seconds, or 8 hours.
    */
   private static final long DEFAULT_EXP_TIME = 3600 * 8;

   /**
    * 60 × 10 = 600 seconds, passed to RefreshManager as its minimum expiry time.
    */
   private static final long DEFAULT_MIN_EXP_TIME = 60 * 10;

   /**
    * The requested token is delegable and renewable for the given lifetime in seconds.
    */
   public static TokenSpec createSpec(long tokenLifetime) {
      TokenSpec.Builder builder = new TokenSpec.Builder(tokenLifetime);
      builder.delegationSpec(new TokenSpec.DelegationSpec(true));
      builder.renewable(true);
      return builder.createTokenSpec();
   }

   /**
    * Same as above, but the token acts on behalf of actAsToken.
    */
   public static TokenSpec createSpec(long tokenLifetime, SamlToken actAsToken) {
      TokenSpec.Builder builder = new TokenSpec.Builder(tokenLifetime);
      builder.delegationSpec(new TokenSpec.DelegationSpec(actAsToken, true));
      builder.renewable(true);
      return builder.createTokenSpec();
   }

   /**
    * The lifetime runs from the start time to the expiration time, with leftover milliseconds
    * truncated. For example, a start at 10:00:00.000 and an expiry at 18:00:00.900 give 28800.
    */
   public static long getTokenLifetimeSecs(SamlToken t) {
      Date startDate = t.getStartTime();
      Date expirationDate = t.getExpirationTime();
      long tokenLifetimeMillis = expirationDate.getTime() - startDate.getTime();
      return TimeUnit.MILLISECONDS.toSeconds(tokenLifetimeMillis);
   }

   /**
    * 60 × 60 = 3600 seconds, or one hour. Used for delegated and bearer tokens.
    */
   private static final long DELEGATED_TOKEN_LIFETIME = 60 * 60;

   /**
    * Acquires delegated token by {@code SAML} element.
    *
    * @param sts security token service
    * @param token the input SAML token specification
    * @param delegateTo target service name
    * @return delegated token {@code SAML} element
    */
   public static SamlToken acquireDelegatedToken(SecurityTokenService sts, SamlToken token, String delegateTo)
         throws SsoException
   {
      Validate.notNull(sts, "sts");
      Validate.notNull(token, "token");
      // notEmpty rejects both null and the empty string.
      Validate.notEmpty(delegateTo, "delegateTo");
      TokenSpec.Builder builder = new TokenSpec.Builder(DELEGATED_TOKEN_LIFETIME).renewable(true);
      builder.delegationSpec(new TokenSpec.DelegationSpec(true, delegateTo));
      return sts.acquireTokenByToken(token, builder.createTokenSpec());
   }

   public static SamlToken acquireBearerToken(SecurityTokenService sts, SamlToken hokToken) throws SsoException {
      Validate.notNull(sts, "sts");
      Validate.notNull(hokToken, "token");
      // Only a holder-of-key token is accepted. Any other confirmation type throws
      // IllegalArgumentException.
      Validate.isTrue(hokToken.getConfirmationType() == ConfirmationType.HOLDER_OF_KEY);
      // Confirmation NONE is what makes the new token a bearer token.
      TokenSpec.Builder builder = new TokenSpec.Builder(DELEGATED_TOKEN_LIFETIME)
            .confirmation(TokenSpec.Confirmation.NONE)
            .delegationSpec(new TokenSpec.DelegationSpec(true))
            .renewable(true);
      return sts.acquireTokenByToken(hokToken, builder.createTokenSpec());
   }

   private final long _defaultExpireTime;

   public TokenManager() {
      super(DEFAULT_MIN_EXP_TIME);
      _defaultExpireTime = DEFAULT_EXP_TIME;
   }

   @Override
   protected void onRequestExists(CompletableFuture<SamlToken> result) {
      result.completeExceptionally(new TokenRequestExists());
   }

   @Override
   protected void refreshProduct(SecurityTokenService sts, SamlToken currentProduct, CompletableFuture<SamlToken> newProductFuture) {
      try {
         // Renews for the current token's own lifetime, so a refreshed token keeps its original
         // duration.
         SamlToken newToken = sts.renewToken(currentProduct, getTokenLifetimeSecs(currentProduct));
         newProductFuture.complete(newToken);
      } catch (SsoException e) {
         newProductFuture.completeExceptionally(e);
      }
   }

   @Override
   protected Date getExpirationTime(SamlToken samlToken) {
      return samlToken.getExpirationTime();
   }

   /**
    * Acquires a simple user/password token for the passed User and Password
    * @param sts security token service
    * @param user the user
    * @param password the password
    * @return SamlToken
    */
   public SamlToken acquireToken(SecurityTokenService sts, String user, String password)
         throws SsoException, TokenRequestExists
   {
      // SSO failures complete the future exceptionally rather than escaping the callback. getToken
      // rethrows them.
      CompletableFuture<SamlToken> tokenFuture = getProduct(sts,
            (client, future) -> {
               try {
                  SamlToken token = client.acquireToken(user, password, createSpec(_defaultExpireTime));
                  future.complete(token);
               } catch (SsoException e) {
                  future.completeExceptionally(e);
               }
            });

      return getToken(tokenFuture);
   }

   /**
    * Acquires the default token available
    * @param sts security token service
    * @return SamlToken
    */
   public SamlToken acquireTokenByCertificate(SecurityTokenService sts)
         throws SsoException, TokenRequestExists
   {
      CompletableFuture<SamlToken> tokenFuture = getProduct(sts,
            (client, future) -> {
               try {
                  SamlToken token = client.acquireTokenByCertificate(createSpec(_defaultExpireTime));
                  future.complete(token);
               } catch (SsoException e) {
                  future.completeExceptionally(e);
               }
            });

      return getToken(tokenFuture);
   }

   /**
    * Impersonation makes it possible to get a token allowing a user or an application to perform operations on behalf of another user.
    * It can be done by using
    *    - administrative credentials confirmation type
    *    - bearer confirmation type super token
    *    - HoK confirmation type super token
    *
    * @param suToken - represents a super user token -
    *     could be client certificate which has impersonate access or
    *     user token with activeAs permissions
    * @param sts security token service
    * @param actAsToken the token to be impersonated
    * @return SamlToken the impersonated token
    * @throws SsoException
    */
   public SamlToken acquireImpersonatingToken(SecurityTokenService sts, SamlToken suToken, SamlToken actAsToken)
         throws SsoException,TokenRequestExists
   {
      CompletableFuture<SamlToken> tokenFuture = getProduct(sts,
            (client, future) -> {
               try {
                  // The token is renewed right after issuance to the default lifetime. A failure
                  // in either call fails the future.
                  SamlToken token = client.acquireTokenByToken(suToken, createSpec(_defaultExpireTime, actAsToken));
                  token = client.renewToken(token, _defaultExpireTime);
                  future.complete(token);
               } catch (SsoException e) {
                  future.completeExceptionally(e);
               }
            });

      return getToken(tokenFuture);
   }

   /**
    * Acquires delegated token for the provided service
    *
    * @param sts security token service
    * @param delegateTo target service name
    * @return delegated token {@code SAML} element
    */
   public SamlToken acquireDelegatedToken(SecurityTokenService sts, String delegateTo) throws SsoException {
      // Uses the token already held for this client. If there is none, a RuntimeException is
      // thrown rather than a new token being requested.
      SamlToken token = getCurrentTokenFor(sts);
      if (null == token) {
         throw new RuntimeException(L10N.localize("tokenManager.noTokenAvailable"));
      }
      return acquireDelegatedToken(sts, token, delegateTo);
   }

   /**
    * Acquires bearer token for the provided sts
    *
    * @param sts security token service
    * @return bearer token {@code SAML} element
    */
   public SamlToken acquireBearerToken(SecurityTokenService sts) throws SsoException {
      // Same rule as the delegated variant: a held token is required.
      SamlToken token = getCurrentTokenFor(sts);
      if (null == token) {
         throw new RuntimeException(L10N.localize("tokenManager.noTokenAvailable"));
      }
      return acquireBearerToken(sts, token);
   }

   /**
    * Releases previously allocated token for Sts
    * @param sts security token service
    */
   public void releaseToken(SecurityTokenService sts) {
      releaseClient(sts);
   }

   /**
    * Gets the current SecurityToken allocated for Sts
    * @param sts security token service
    * @return SamlToken
    */
   public SamlToken getCurrentTokenFor(SecurityTokenService sts) {
      CompletableFuture<SamlToken> future = getCurrentRequestFor(sts);
      // A request that failed gives null. A pending request makes join block until it completes,
      // and any error it then throws also gives null.
      if (future != null && !future.isCompletedExceptionally()) {
         try {
            return getToken(future);
         } catch (Exception exc) {
            return null;
         }
      }

      return null;
   }

   /**
    * Unwraps the CompletionException. Unchecked causes and SsoException are rethrown as they are,
    * and anything else is wrapped unchecked.
    */
   private SamlToken getToken(CompletableFuture<SamlToken> tokenFuture) throws SsoException {
      try {
         return tokenFuture.join();
      } catch (CompletionException ce) {
         Throwable cause = ce.getCause();

         if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
         }

         if (cause instanceof SsoException) {
            throw (SsoException) cause;
         }

         // Restores the interrupt flag before wrapping, so callers can still see the interrupt.
         if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }

         throw Exceptions.getRuntimeException(cause);
      }
   }
}
