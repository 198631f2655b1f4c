/*
 * Stand-in for the SSO client: the wire contract between the token service client and the
 * stand-in STS. A call is one HTTPS POST to the STS URL whose body is a Java-serialized Request;
 * the answer (status 200) is a Java-serialized Response holding either the issued token's XML
 * (SamlTokenImpl form) or the SsoException to throw. A client with a holder-of-key key signs each
 * request (holder, time, signature); the STS binds holder-of-key tokens to that certificate.
 */
package com.vmware.vim.sso.client.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

public final class StsWire {

   public static final String CONTENT_TYPE = "application/x-java-serialized-object";

   /**
    * PASSWORD: user and password; CERTIFICATE: the solution user of the holder certificate;
    * TOKEN: from tokenXml, as the spec's actAs token, delegated, or as bearer; RENEW: tokenXml
    * for lifetime seconds.
    */
   public enum Op {
      PASSWORD, CERTIFICATE, TOKEN, RENEW
   }

   public static final class Request implements Serializable {

      private static final long serialVersionUID = 1L;

      public final Op op;
      public final TokenSpec spec;
      public String user;
      public String password;
      public String tokenXml;
      public long lifetime;
      public X509Certificate holder;
      public long time;
      public byte[] signature;

      public Request(Op op, TokenSpec spec) {
         this.op = op;
         this.spec = spec;
      }

      private byte[] signedText() {
         return (op + "|" + user + "|" + tokenXml + "|" + lifetime + "|" + time)
               .getBytes(StandardCharsets.UTF_8);
      }

      /** Proves possession of the holder's key; time is the signing time in milliseconds. */
      public void sign(X509Certificate holder, PrivateKey key, String provider) throws GeneralSecurityException {
         this.holder = holder;
         time = System.currentTimeMillis();
         Signature s = provider == null ? Signature.getInstance(algorithm(key))
               : Signature.getInstance(algorithm(key), provider);
         s.initSign(key);
         s.update(signedText());
         signature = s.sign();
      }

      /** True when a holder certificate came with a valid signature by its key. */
      public boolean isSignedByHolder() throws GeneralSecurityException {
         if (holder == null || signature == null) {
            return false;
         }
         Signature s = Signature.getInstance(algorithm(holder.getPublicKey()));
         s.initVerify(holder);
         s.update(signedText());
         return s.verify(signature);
      }
   }

   public static final class Response implements Serializable {

      private static final long serialVersionUID = 1L;

      public final String tokenXml;
      public final SsoException fault;

      public Response(String tokenXml, SsoException fault) {
         this.tokenXml = tokenXml;
         this.fault = fault;
      }
   }

   private StsWire() {
   }

   public static void write(OutputStream out, Serializable value) throws IOException {
      ObjectOutputStream oos = new ObjectOutputStream(out);
      oos.writeObject(value);
      oos.flush();
   }

   public static Object read(InputStream in) throws IOException, ClassNotFoundException {
      return new ObjectInputStream(in).readObject();
   }

   /** The SHA-256 signature algorithm for the key's type (requests and token signatures). */
   public static String algorithm(Key key) {
      switch (key.getAlgorithm()) {
         case "EC":
            return "SHA256withECDSA";
         case "DSA":
            return "SHA256withDSA";
         default:
            return "SHA256withRSA";
      }
   }
}
