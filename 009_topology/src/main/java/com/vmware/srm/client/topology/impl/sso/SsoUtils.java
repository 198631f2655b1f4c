/*
 * Builds the SSO pieces this client needs: STS connection configurations, SSO admin service
 * clients found through the lookup service, and SAML tokens checked against that server's issuer
 * certificates. For a token, a negotiator queries the lookup service for the Sso type and keeps
 * the first registration. A trust store is then built from that registration's admin endpoint
 * certificates and wrapped in an SsoServiceImpl. From that one service, the signing certificates
 * and clock tolerance are fetched separately and combined by createToken. A process-wide key pair
 * and self-signed certificate are created when the class loads.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.Utils;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.BaseLsppNode;
import com.vmware.srm.client.topology.impl.lspp.LsppNegotiator;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.util.codec.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

public class SsoUtils {

   /**
    * Matched exactly against LsppServiceEndpoint.type by getEndpoint; the admin type leads to the
    * configuration service, the other to the STS.
    */
   private static final String SSO_ADMIN_POINT = "com.vmware.cis.cs.identity.admin";
   private static final String SSO_REST_POINT = "com.vmware.cis.cs.identity.sso";

   static {
      // Register the FIPS provider before the key pair is generated.
      Security.addProvider(new BouncyCastleFipsProvider());
   }

   /**
    * Must stay below the static block: static initializers run in textual order, so the provider
    * is registered before this key pair is generated.
    */
   public static final KeyPair KEY_PAIR = CertificateUtils.generateKeyPair();
   /**
    * Self-signed certificate for KEY_PAIR, shared by every user of this class.
    */
   public static final X509Certificate CERT = CertificateUtils.generateSelfSignedCert(KEY_PAIR);

   /**
    * Each entry is Base64-decoded and parsed as one X.509 certificate, keeping input order. An
    * empty array gives an empty result, and one bad entry aborts the whole call with
    * CertificateException.
    */
   public static X509Certificate[] generateRootCertificates(String[] certArray) throws CertificateException {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");

      List<X509Certificate> certList = new ArrayList<>();
      for (String c : certArray) {
         InputStream is = new ByteArrayInputStream(Base64.decodeBase64(c));
         certList.add((X509Certificate) factory.generateCertificate(is));
      }

      // The zero-length array only supplies the element type; toArray allocates one of the right
      // size.
      return certList.toArray(new X509Certificate[0]);
   }

   /**
    * Holder-of-key variant: the private key and certificate go into a HolderOfKeyConfig (third
    * argument null), then the shared builder is used.
    */
   static SecurityTokenServiceConfig createStsConfig(
         URL stsUrl,
         X509Certificate hokCertificate,
         PrivateKey hokPrivateKey,
         X509Certificate[] stsCerts,
         String thumbprint,
         X509Certificate[] rootCerts)
   {
      SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig = new SecurityTokenServiceConfig.HolderOfKeyConfig(hokPrivateKey, hokCertificate, null);
      return createStsConfig(stsUrl, stsCerts, thumbprint, rootCerts, hokConfig);
   }

   public static SecurityTokenServiceConfig createBearerStsConfig(
         URL stsUrl,
         X509Certificate[] stsCerts,
         String thumbprint,
         X509Certificate[] rootCerts)
   {
      // A null holder-of-key config leaves the STS configuration without a key to bind tokens to.
      return createStsConfig(stsUrl, stsCerts, thumbprint, rootCerts, null);
   }

   private static SecurityTokenServiceConfig createStsConfig(
         URL stsUrl,
         X509Certificate[] stsCerts,
         String thumbprint,
         X509Certificate[] rootCerts,
         SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig)
   {
      // Connection uses the URL, the given STS certificates and thumbprint; the last two arguments
      // are fixed at null and false.
      SecurityTokenServiceConfig.ConnectionConfig connConfig = new SecurityTokenServiceConfig
            .ConnectionConfig(stsUrl, stsCerts, thumbprint, null, false);

      // The shared executor from Utils is cast, so it has to be an ExecutorService at runtime.
      return new SecurityTokenServiceConfig(connConfig, rootCerts, (ExecutorService) Utils.getExecutor(), hokConfig);
   }

   /**
    * Both endpoint lookups throw IllegalArgumentException when the registration has no endpoint of
    * the requested type.
    */
   public static LsppServiceEndpoint getStsEndpoint(LsppService sso) {
      return getEndpoint(sso, SSO_REST_POINT);
   }

   public static LsppServiceEndpoint getAdminEndpoint(LsppService sso) {
      return getEndpoint(sso, SSO_ADMIN_POINT);
   }

   public static Promise<SamlToken> createSamlToken(String samlTokenAsXml, URI lsppUrl, String lsppThumbprint) {
      Promise<SsoServiceImpl> ssoService = createSsoService(lsppUrl, lsppThumbprint);

      // Both requests hang off the same service promise, so they run against one SsoServiceImpl
      // instance.
      Promise<X509Certificate[]> signCerts = ssoService.thenCompose(SsoUtils::getSigningCerts);
      Promise<Long> clockTolerance = ssoService.thenCompose(SsoUtils::getClockTolerance);

      // Once both remote calls have succeeded the service is no longer needed and is disposed.
      Promises.allWithException(signCerts, clockTolerance)
            .onSuccess(unused -> ssoService.onSuccess(VmomiServiceImpl::dispose));

      // Resolves only after both values are present; createToken turns an invalid token into an
      // unchecked exception.
      return signCerts.thenCombine(clockTolerance, (certs, tolerance) -> createToken(samlTokenAsXml, certs, tolerance));
   }

   /**
    * Same flow as the URI overload, but the negotiator comes from an existing SSO registration.
    */
   public static Promise<SamlToken> createSamlToken(String samlTokenAsXml, LsppService ssoReg) {
      Promise<SsoServiceImpl> ssoService = createSsoService(ssoReg);

      Promise<X509Certificate[]> signCerts = ssoService.thenCompose(SsoUtils::getSigningCerts);
      Promise<Long> clockTolerance = ssoService.thenCompose(SsoUtils::getClockTolerance);

      Promises.allWithException(signCerts, clockTolerance)
            .onSuccess(unused -> ssoService.onSuccess(VmomiServiceImpl::dispose));

      return signCerts.thenCombine(clockTolerance, (certs, tolerance) -> createToken(samlTokenAsXml, certs, tolerance));
   }

   /**
    * InvalidTokenException is checked, so it is rethrown unchecked to be raisable from the
    * combining lambda.
    */
   private static SamlToken createToken(String samlTokenAsXml, X509Certificate[] signCerts, long clockTolerance) {
      try {
         return DefaultTokenFactory.createToken(samlTokenAsXml, signCerts, clockTolerance);
      } catch (InvalidTokenException e) {
         throw Exceptions.getRuntimeException(e);
      }
   }

   public static Promise<SsoServiceImpl> createSsoService(URI lsppUrl, String lsppThumbprint) {
      return createSsoService(() -> new LsppNegotiator(lsppUrl, lsppThumbprint));
   }

   public static Promise<SsoServiceImpl> createSsoService(LsppService ssoReg) {
      return createSsoService(() -> BaseLsppNode.createNegotiator(ssoReg));
   }

   /**
    * Taking a Supplier lets both public overloads share this flow while each call builds its own
    * negotiator.
    */
   private static Promise<SsoServiceImpl> createSsoService(Supplier<LsppNegotiator> querySupplier) {
      LsppNegotiator query = querySupplier.get();

      Promise<Set<LsppService>> queryResult = query.query(Types.LsppType.Sso.getVmodlType());
      // The negotiator is closed after the query result arrives; only the resulting registrations
      // are used afterwards.
      queryResult.materialize().onSuccess(rp -> query.close());

      return queryResult
            .thenApply(set -> set.iterator().next())
            .thenApply(ssoReg -> {
               LsppServiceEndpoint ep = getAdminEndpoint(ssoReg);
               KeyStore store;
               try {
                  // Trust comes from the certificates advertised on the admin endpoint; checked
                  // exceptions are wrapped because they cannot leave the lambda.
                  store = CertificateUtils.createTrustStore(ep.getCertificates());
               } catch (GeneralSecurityException | IOException e) {
                  throw Exceptions.getRuntimeException(e);
               }

               // The service points at the admin endpoint URL with that trust store; the second
               // and fourth arguments are null.
               return new SsoServiceImpl(ep.url, null, store, null);
            });
   }

   /**
    * Linear scan that returns the first endpoint whose type equals the given one. A null
    * registration or null endpoint list throws IllegalArgumentException("sso"); no match throws
    * one naming the type and service.
    */
   private static LsppServiceEndpoint getEndpoint(LsppService sso, String type) {
      if (sso == null || sso.getEndpoints() == null) {
         throw new IllegalArgumentException("sso");
      }

      for (LsppServiceEndpoint ep : sso.getEndpoints()) {
         if (type.equals(ep.type)) {
            return ep;
         }
      }

      String msg = String.format("No endpoint '%s' defined for service %s.", type, sso);
      throw new IllegalArgumentException(msg);
   }

   /**
    * Fetches the service content, builds a stub for its configuration management service, and
    * passes a FuturePromise as the callback that later holds the tolerance.
    */
   private static Promise<Long> getClockTolerance(SsoServiceImpl service) {
      return service.getContent().thenCompose(content -> {
         ConfigurationManagementService cms = (ConfigurationManagementService)
               service.createStub(content.getConfigurationManagementService());

         FuturePromise<Long> result = new FuturePromise<>();
         cms.getClockTolerance(result);
         return result;
      });
   }

   /**
    * Same stub pattern as getClockTolerance; the issuer certificate strings are then parsed by
    * generateRootCertificates, with CertificateException wrapped as unchecked.
    */
   private static Promise<X509Certificate[]> getSigningCerts(SsoServiceImpl service) {
      return service.getContent().thenCompose(content -> {
         ConfigurationManagementService cms = (ConfigurationManagementService)
               service.createStub(content.getConfigurationManagementService());

         FuturePromise<String[]> result = new FuturePromise<>();
         cms.getIssuersCertificates(result);
         return result;
      }).thenApply(certs -> {
         try {
            return generateRootCertificates(certs);
         } catch (java.security.cert.CertificateException e) {
            throw Exceptions.getRuntimeException(e);
         }
      });
   }

}
