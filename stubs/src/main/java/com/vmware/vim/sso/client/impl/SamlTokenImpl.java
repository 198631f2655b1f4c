/*
 * Stand-in for the SSO client: a token and its XML form, one Assertion element whose attributes
 * hold the facts and a signature by the STS key over them.
 */
package com.vmware.vim.sso.client.impl;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

/**
 * Unlike a SAML 2.0 assertion, which carries its subject and conditions in child elements and is
 * signed with an XML Signature, this stub writes every fact as an attribute of one empty Assertion
 * element. It signs the "|"-joined attribute values with a plain JCA signature, so only this
 * stub's parse reads its toXml output back.
 */
public final class SamlTokenImpl implements SamlToken {

   private static final long serialVersionUID = 1L;
   private static final String NS = "urn:oasis:names:tc:SAML:2.0:assertion";
   private static final String[] ATTRS =
         {"ID", "Subject", "NotBefore", "NotOnOrAfter", "Renewable", "Delegable", "Holder"};

   private final String[] _values;
   private final String _signature;
   private final PrincipalId _subject;
   private final X509Certificate _holder;

   private SamlTokenImpl(String[] values, String signature, X509Certificate holder) {
      _values = values;
      _signature = signature;
      _subject = PrincipalId.parse(values[1]);
      _holder = holder;
   }

   /** Issues a token signed with the STS key; a holder certificate makes it holder-of-key. */
   public static SamlTokenImpl issue(PrincipalId subject, X509Certificate holder, Date start, Date expiration,
         boolean renewable, boolean delegable, PrivateKey stsKey) throws GeneralSecurityException {
      String[] values = {"_" + UUID.randomUUID(), subject.toString(), start.toInstant().toString(),
            expiration.toInstant().toString(), String.valueOf(renewable), String.valueOf(delegable),
            holder == null ? "" : Base64.getEncoder().encodeToString(holder.getEncoded())};
      Signature s = Signature.getInstance(StsWire.algorithm(stsKey));
      s.initSign(stsKey);
      s.update(signedText(values));
      return new SamlTokenImpl(values, Base64.getEncoder().encodeToString(s.sign()), holder);
   }

   /** Reads toXml() output back; it must be signed by one of the signers and valid now (± tolerance ms). */
   public static SamlTokenImpl parse(String xml, X509Certificate[] signers, long tolerance)
         throws InvalidTokenException {
      SamlTokenImpl token;
      boolean signed = false;
      long start;
      long end;
      try {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(true);
         f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         Element e = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
         if (!NS.equals(e.getNamespaceURI()) || !"Assertion".equals(e.getLocalName())) {
            throw new InvalidTokenException("Not a token: " + e.getTagName());
         }
         String[] values = new String[ATTRS.length];
         for (int i = 0; i < values.length; i++) {
            values[i] = e.getAttribute(ATTRS[i]);
         }
         X509Certificate holder = values[6].isEmpty() ? null : (X509Certificate) CertificateFactory
               .getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(values[6])));
         token = new SamlTokenImpl(values, e.getAttribute("Signature"), holder);
         byte[] signature = Base64.getDecoder().decode(token._signature);
         for (int i = 0; signers != null && i < signers.length && !signed; i++) {
            signed = verifies(signers[i], values, signature);
         }
         start = token.getStartTime().getTime();
         end = token.getExpirationTime().getTime();
      } catch (InvalidTokenException e) {
         throw e;
      } catch (Exception e) {
         throw new InvalidTokenException("Malformed token: " + e.getMessage(), e);
      }
      if (!signed) {
         throw new InvalidTokenException("The token is not signed by a trusted STS.");
      }
      long now = System.currentTimeMillis();
      if (now < start - tolerance || now >= end + tolerance) {
         throw new InvalidTokenException("The token is outside its validity period.");
      }
      return token;
   }

   private static boolean verifies(X509Certificate signer, String[] values, byte[] signature) {
      try {
         Signature s = Signature.getInstance(StsWire.algorithm(signer.getPublicKey()));
         s.initVerify(signer);
         s.update(signedText(values));
         return s.verify(signature);
      } catch (GeneralSecurityException e) {
         return false;
      }
   }

   private static byte[] signedText(String[] values) {
      return String.join("|", values).getBytes(StandardCharsets.UTF_8);
   }

   @Override
   public PrincipalId getSubject() {
      return _subject;
   }

   @Override
   public ConfirmationType getConfirmationType() {
      return _holder == null ? ConfirmationType.BEARER : ConfirmationType.HOLDER_OF_KEY;
   }

   @Override
   public X509Certificate getConfirmationCertificate() {
      return _holder;
   }

   @Override
   public Date getStartTime() {
      return Date.from(Instant.parse(_values[2]));
   }

   @Override
   public Date getExpirationTime() {
      return Date.from(Instant.parse(_values[3]));
   }

   @Override
   public boolean isRenewable() {
      return Boolean.parseBoolean(_values[4]);
   }

   @Override
   public boolean isDelegable() {
      return Boolean.parseBoolean(_values[5]);
   }

   /** The stand-in STS issues tokens to their subject only: none is delegated. */
   @Override
   public List<TokenDelegate> getDelegationChain() {
      return Collections.emptyList();
   }

   /** The token's unique id. */
   public String getId() {
      return _values[0];
   }

   @Override
   public String toXml() {
      StringBuilder sb = new StringBuilder("<saml2:Assertion xmlns:saml2=\"").append(NS).append('"');
      for (int i = 0; i < ATTRS.length; i++) {
         sb.append(' ').append(ATTRS[i]).append("=\"").append(escape(_values[i])).append('"');
      }
      return sb.append(" Signature=\"").append(_signature).append("\"/>").toString();
   }

   private static String escape(String value) {
      return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof SamlTokenImpl && ((SamlTokenImpl) obj)._signature.equals(_signature);
   }

   @Override
   public int hashCode() {
      return _signature.hashCode();
   }

   @Override
   public String toString() {
      return "SamlToken{" + _values[0] + ", " + _subject + ", " + getConfirmationType() + ", until " + _values[3] + "}";
   }
}
