package com.vmware.srm.client.topology.impl.vmomi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Supplies SAML tokens for one service. Login methods reject by default, so callers must handle
 * UnsupportedOperationException.
 */
public interface TokenProvider {

   /**
    * Thrown when VC or PSC is unable to acquire token corresponding to provided credentials.
    *
    */
   class AcquireTokenFailed extends Topology.TopologyException {

      private static final long serialVersionUID = -8667341029510876027L;

      public AcquireTokenFailed(URI url, Throwable cause) {
         this(L10N.localize("tokenProvider.acquireFailed", url), cause);
      }

      public AcquireTokenFailed(String message, Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Thrown when username or password are incorrect
    *
    */
   class InvalidCredentialsException extends AcquireTokenFailed {

      private static final long serialVersionUID = -532589343408308674L;

      /**
       * The message carries no URL. Because this extends AcquireTokenFailed, catching that type
       * also catches bad credentials.
       */
      public InvalidCredentialsException(Throwable cause) {
         super(L10N.localize("tokenProvider.invalidCreds"), cause);
      }
   }

   /**
    * Thrown when token provider is unable to provide authentication token for a service located on an URL.
    *
    */
   class AuthenticationTokenNotAvailable extends Topology.TopologyException {

      private static final long serialVersionUID = -7241424952567416689L;

      public AuthenticationTokenNotAvailable(URI url) {
         super(L10N.localize("tokenProvider.tokenUnavail", url));
      }
   }

   /**
    * This is not an AcquireTokenFailed subtype, so handlers for acquire failures do not catch it.
    */
   class TokenExists extends Topology.TopologyException {

      private static final long serialVersionUID = -1566643920555789484L;

      public TokenExists(URI url) {
         super(L10N.localize("tokenProvider.tokenExists", url));
      }
   }

   /**
    * Inputs needed to log in with a bearer token and later produce a refresh token.
    */
   interface RefreshData {

      URI getUrl();

      ThumbprintVerifier getVerifier();

      KeyStore getTrustStore();

      Date getGetExpiresAt();

      String getRefreshToken();

   }

   default Promise<Boolean> isLoggedIn() {
      // Turns success or failure of getToken into true or false instead of passing the failure on.
      return getToken().materialize().thenApply(PromiseResult::isSuccessful);
   }

   /**
    * Returns the token for the service.
    *
    */
   Promise<SamlToken> getToken();

   // ----------------------------------------------------------------------------
   // client-api methods
   //
   // NOTE: These may not be accessible by all providers
   // ----------------------------------------------------------------------------

   /**
    * Logs in using username and password.
    *
    * @param username user name
    * @param password password
    * @return promise {@link SamlToken session token} for service
    */
   default Promise<SamlToken> loginWith(String username, String password) {
      return Promises.reject(new UnsupportedOperationException("login"));
   }

   /**
    * Similar to {@link #loginWith(String, String)}
    */
   default Promise<SamlToken> loginWith(SamlToken suToken, SamlToken actAsToken) {
      return Promises.reject(new UnsupportedOperationException("login"));
   }

   /**
    * Similar to {@link #loginWith(String, String)}
    * 
    * @param certificate user certificate
    * @param key user private key associated with the certificate
    */
   default Promise<SamlToken> loginWith(X509Certificate certificate, PrivateKey key) {
      return Promises.reject(new UnsupportedOperationException("login"));
   }

   /**
    * Similar to {@link #loginWith(String, String)}
    * 
    * @param bearerToken token used to authenticate the login request
    * @param refreshData data for generating a refresh token
    */
   default Promise<SamlToken> loginWith(SamlToken bearerToken, RefreshData refreshData) {
      // Unlike the other login defaults, this rejection carries no message.
      return Promises.reject(new UnsupportedOperationException());
   }

   /**
    * Acquires delegated token for the specified solution user
    * 
    * @param delegateTo the solution user for which delegated token should be acquired
    */
   default Promise<SamlToken> acquireDelegatedToken(String delegateTo) {
      return Promises.reject(new UnsupportedOperationException());
   }

   /**
    * Rejects unless a provider overrides it.
    */
   default Promise<SamlToken> acquireBearerToken() {
      return Promises.reject(new UnsupportedOperationException());
   }

   /**
    * The private key that signs requests carrying the token; it may not be accessible by all
    * providers.
    */
   default PrivateKey getPrivateKey() {
      throw new UnsupportedOperationException("getPrivateKey");
   }

   /**
    * A promise to the management object created with the token provided by this token provider
    *
    * @param managedObject the management object wants to be a stub of vmomi client
    */
   <T extends ManagedObject> Promise<T> createLoginStub(T managedObject);

   /**
    * Creates the security context.
    *
    */
   Promise<ExecutionContext.SecurityContext> createSecurityContext();

}
