/*
 * Stand-in servers: the token service (STS) of a site, serving the StsWire contract at PATH, and the
 * token checks of the site's servers. Each site signs with its own key (resource sts.p12, alias =
 * site name); the SSO admin publishes its certificate as the issuers' certificate.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.InvalidTokenRequestException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.impl.SamlTokenImpl;
import com.vmware.vim.sso.client.impl.StsWire;

public final class Sts {

   public static final String PATH = "/sts/STSService/vsphere.local";
   /** Milliseconds a token's validity period is widened by when checked. */
   public static final long CLOCK_TOLERANCE = 600_000;
   private static final char[] PASSWORD = "standin".toCharArray();

   private final Site _site;
   private final KeyStore.PrivateKeyEntry _key;

   private Sts(Site site, KeyStore.PrivateKeyEntry key) {
      _site = site;
      _key = key;
   }

   /** Serves the STS of the site; returns its signing certificate. */
   static X509Certificate build(Site site) {
      Sts sts = new Sts(site, (KeyStore.PrivateKeyEntry) load("/standin/sts.p12", site.name().toLowerCase()));
      site.addPost(PATH, sts::serve);
      return (X509Certificate) sts._key.getCertificate();
   }

   /** The entry of the stand-in key store resource. */
   static KeyStore.Entry load(String resource, String alias) {
      try (InputStream in = Sts.class.getResourceAsStream(resource)) {
         KeyStore keys = KeyStore.getInstance("PKCS12");
         keys.load(in, PASSWORD);
         return keys.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD));
      } catch (IOException | GeneralSecurityException e) {
         throw new IllegalStateException("Cannot read " + resource, e);
      }
   }

   /** The certificate all sites serve TLS with. */
   public static X509Certificate tlsCertificate() {
      return (X509Certificate) ((KeyStore.PrivateKeyEntry) load("/standin/standin.p12", "standin")).getCertificate();
   }

   static String base64(X509Certificate cert) {
      try {
         return Base64.getEncoder().encodeToString(cert.getEncoded());
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   /** SHA-256 thumbprint, "AA:BB:..." */
   public static String thumbprint(X509Certificate cert) {
      try {
         return HexFormat.ofDelimiter(":").withUpperCase()
               .formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   /** The token of the XML, signed by one of the (base64) signing certificates and valid now. */
   static SamlTokenImpl parse(String xml, String[] signers) throws InvalidTokenException {
      if (xml == null) {
         throw new InvalidTokenException("No token.");
      }
      X509Certificate[] certs = new X509Certificate[signers.length];
      try {
         CertificateFactory factory = CertificateFactory.getInstance("X.509");
         for (int i = 0; i < certs.length; i++) {
            certs[i] = (X509Certificate) factory.generateCertificate(
                  new ByteArrayInputStream(Base64.getDecoder().decode(signers[i])));
         }
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
      return SamlTokenImpl.parse(xml, certs, CLOCK_TOLERANCE);
   }

   /** As parse, but a bad token is SecurityError, the fault servers answer a bad login token with. */
   static SamlTokenImpl check(String xml, String[] signers) {
      try {
         return parse(xml, signers);
      } catch (InvalidTokenException e) {
         SecurityError fault = new SecurityError();
         fault.setMessage(e.getMessage());
         throw fault;
      }
   }

   /** The token the call is signed with, checked against the signing certificates of the site. */
   static SamlTokenImpl check(Call call, Site issuer) {
      return check(call.token(), SsoAdmin.signers(issuer));
   }

   /** Opens a session for the subject of the valid token the call is signed with. */
   static Call.Session login(Call call) {
      return call.login(check(call, call.site()).getSubject().toString());
   }

   private byte[] serve(byte[] body) {
      StsWire.Response response;
      try {
         response = new StsWire.Response(issue((StsWire.Request) StsWire.read(new ByteArrayInputStream(body))), null);
      } catch (SsoException e) {
         response = new StsWire.Response(null, e);
      } catch (IOException | ClassNotFoundException | ClassCastException | GeneralSecurityException e) {
         response = new StsWire.Response(null, new InvalidTokenRequestException("Bad token request: " + e));
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         StsWire.write(out, response);
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      return out.toByteArray();
   }

   /** The XML of the token the request asks for. */
   private String issue(StsWire.Request request) throws SsoException, GeneralSecurityException {
      X509Certificate holder = request.holder;
      if (holder != null && !request.isSignedByHolder()) {
         throw new InvalidTokenRequestException("The request is not signed by the holder's key.");
      }
      TokenSpec spec = request.spec;
      TokenSpec.DelegationSpec delegation = spec == null ? null : spec.getDelegationSpec();
      PrincipalId subject;
      SamlTokenImpl token = null;
      switch (request.op) {
         case PASSWORD:
            if (!_site.user().equalsIgnoreCase(String.valueOf(request.user))
                  || !_site.password().equals(request.password)) {
               throw new AuthenticationFailedException("Invalid user name or password for '" + request.user + "'.");
            }
            subject = PrincipalId.parse(_site.user());
            break;
         case CERTIFICATE:
            subject = holder == null ? null : SsoAdmin.solutionUser(_site, holder);
            if (subject == null) {
               throw new AuthenticationFailedException("No solution user has the request's certificate.");
            }
            break;
         default:
            token = parse(request.tokenXml, SsoAdmin.signers(_site));
            subject = token.getSubject();
            if (delegation != null && delegation.getActAsToken() != null) {
               if (!SsoAdmin.mayActAs(_site, subject)) {
                  throw new InvalidTokenRequestException("'" + subject + "' may not act as another user.");
               }
               subject = parse(delegation.getActAsToken().toXml(), SsoAdmin.signers(_site)).getSubject();
            } else if (request.op == StsWire.Op.RENEW && !token.isRenewable()) {
               throw new InvalidTokenRequestException("The token is not renewable.");
            } else if (delegation != null && delegation.getDelegateTo() != null && !token.isDelegable()) {
               throw new InvalidTokenRequestException("The token is not delegable.");
            }
      }
      boolean renew = request.op == StsWire.Op.RENEW;
      if (renew) {
         holder = token.getConfirmationCertificate();
      } else if (spec.getConfirmation() == TokenSpec.Confirmation.NONE) {
         holder = null;
      }
      long now = System.currentTimeMillis();
      long lifetime = renew ? request.lifetime : spec.getTokenLifetime();
      return SamlTokenImpl.issue(subject, holder, new Date(now), new Date(now + lifetime * 1000),
            renew || spec.isRenewable(), renew ? token.isDelegable() : delegation != null && delegation.isDelegable(),
            _key.getPrivateKey()).toXml();
   }
}
