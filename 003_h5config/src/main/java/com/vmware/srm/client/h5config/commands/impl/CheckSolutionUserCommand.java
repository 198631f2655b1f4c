/*
 * Checks whether the solution user described by a certificate pair can act on behalf of the PSC
 * user, resolving to true or false. A SolutionUserTokenManager is built from the pair and the SSO
 * registration, and an authentication failure there means false. Otherwise a renewable bearer
 * token is acquired for the PSC credentials, and a fresh ProviderImpl tries to log in with the
 * solution user's token plus that bearer token. An invalid-token-request failure means false,
 * success means true, and other errors reject. The token manager and the provider are disposed
 * after creation on every path.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.KeyStoreUtils.CertPair;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.infrastructure.websso.SolutionUserTokenManager;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.TokenProviderImpl;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.InvalidTokenRequestException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSolutionUserCommand implements Command<Boolean> {

   /**
    * Non-static so its constructor can read the enclosing command's registration and cert pair;
    * each instance gets its own STS built from them.
    */
   private final class ProviderImpl extends TokenProviderImpl {

      ProviderImpl() throws GeneralSecurityException, IOException {
         setSts(SsoFacade.createSts(_ssoReg, _certPair.getFirst(),
            _certPair.getSecond()));
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(CheckSolutionUserCommand.class);

   private static final String SHA256_ALG = "SHA-256";
   /**
    * Lifetime handed to TokenSpec.Builder for the bearer token.
    */
   private static final long BEARER_TOKEN_LIFETIME = 120;

   private final LsppService _ssoReg;
   private final CertPair _certPair;

   public CheckSolutionUserCommand(LsppService ssoReg, CertPair certPair) {
      _ssoReg = ssoReg;
      _certPair = certPair;
   }

   @Override
   public Promise<Boolean> execute(RunContext rc) {
      // Promises.from turns an exception thrown while building the manager into a rejection, and
      // materialize exposes that rejection to the branch below instead of skipping it.
      Promise<SolutionUserTokenManager> suManager = Promises.from(this::createSolutionUserTokenManager);
      return suManager
         .materialize()
         .thenCompose(pr -> {
            if (pr.isSuccessful()) {
               SolutionUserTokenManager tm = pr.getResult();
               // The manager is disposed whether the act-as check resolves or rejects.
               return checkActAs(tm, rc.pscUsername, rc.pscPassword)
                  .onSuccess(unused -> tm.dispose())
                  .onError(unused -> tm.dispose());
            } else {
               // An authentication failure of the solution user is reported as false rather than
               // as an error; any other creation failure rejects the check.
               if (pr.getError() instanceof AuthenticationFailedException) {
                  LOGGER.warn("Failed to acquire SU token", pr.getError());
                  return Promises.resolve(false);
               }

               return Promises.reject(pr.getError());
            }
         })
         .onSuccess(result -> LOGGER.info("Solution user {}.", result ? "exists" : "does not exist"))
         .onError(err -> LOGGER.warn("Failed to check solution user", err));
   }

   private Promise<Boolean> checkActAs(SolutionUserTokenManager tm, String username, String password) {
      Promise<SamlToken> bearerToken = Promises.from(() -> acquireBearerToken(username, password));
      // The solution-user token is read synchronously before the bearer token arrives; only the
      // bearer acquisition is wrapped in a promise.
      SamlToken hokToken = tm.getTokenProvider().getToken();

      return bearerToken.thenCompose(token ->
         Promises.from(() -> tryAcquireDelegatedToken(hokToken, token))
      );
   }

   private SolutionUserTokenManager createSolutionUserTokenManager() throws Exception {
      SolutionUserTokenManager tm = new SolutionUserTokenManager(_certPair.getFirst(),
         _certPair.getSecond());
      // If attaching the SSO registration fails, the half-built manager is disposed before the
      // exception propagates, since the caller never receives it to dispose.
      try {
         tm.setSso(_ssoReg);
      } catch (Exception exc) {
         tm.dispose();
         throw exc;
      }

      return tm;
   }

   private boolean tryAcquireDelegatedToken(SamlToken suToken, SamlToken bearerToken) throws GeneralSecurityException, IOException {
      ProviderImpl provider = new ProviderImpl();
      try {
         provider.login(suToken, bearerToken);
         return true;

      } catch (TokenProvider.AcquireTokenFailed e) {
         LOGGER.warn("Failed to acquire delegated token", e);
         // Only a rejected token request counts as a negative answer; other acquisition failures
         // are rethrown, and the warning is logged in both cases.
         if (e.getCause() instanceof InvalidTokenRequestException) {
            return false;
         } else {
            throw e;
         }
      } finally {
         // Runs on success, on the false result and on rethrow alike.
         provider.dispose();
      }
   }

   private SamlToken acquireBearerToken(String username, String password)
      throws GeneralSecurityException, IOException, SsoException {

      // Renewable and given a delegation spec so the bearer token can be presented alongside the
      // solution-user token in the act-as login.
      TokenSpec spec = new TokenSpec.Builder(BEARER_TOKEN_LIFETIME)
         .renewable(true)
         .delegationSpec(new TokenSpec.DelegationSpec(true))
         .createTokenSpec();

      SecurityTokenService sts = createBearerSts();
      return sts.acquireToken(username, password, spec);
   }

   private SecurityTokenService createBearerSts() throws GeneralSecurityException, IOException {
      LsppServiceEndpoint adminEp = SsoUtils.getAdminEndpoint(_ssoReg);
      LsppServiceEndpoint stsEp = SsoUtils.getStsEndpoint(_ssoReg);

      // Signing certificates come from the admin endpoint, while SSL trust comes from the STS
      // endpoint itself.
      X509Certificate[] signCerts = SsoFacade.getSsoSignCertificates(adminEp);
      Set<X509Certificate> sslCerts = stsEp.getCertificates();

      String thumbprint;
      try {
         // The thumbprint is the SHA-256 digest of the first certificate in the built path. An
         // empty path or any build error leaves it null and is only logged, so the STS is still
         // configured with the raw SSL certificates.
         List<X509Certificate> chain = CertificateUtils.buildCertificatePath(sslCerts);
         if (chain.isEmpty()) {
            LOGGER.warn("Certificate path for '{}' is empty", _ssoReg);
            thumbprint = null;
         } else {
            thumbprint = SslUtil.computeCertificateThumbprint(chain.get(0), SHA256_ALG);
         }
      } catch (Exception exc) {
         LOGGER.error("Unable to build certificate path for '{}'", _ssoReg, exc);
         thumbprint = null;
      }

      SecurityTokenServiceConfig stsConfig = SsoUtils.createBearerStsConfig(
         stsEp.url.toURL(),
         sslCerts.toArray(new X509Certificate[0]),
         thumbprint,
         signCerts);

      return DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);
   }
}
