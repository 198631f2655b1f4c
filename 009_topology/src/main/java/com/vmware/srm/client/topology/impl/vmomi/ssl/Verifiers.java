/*
 * Groups three ThumbprintVerifier implementations. DefaultVerifier pins one expected thumbprint
 * and, through the shared per-thread VERIFIED flag, needs verify to run before onSuccess on the
 * same thread. If the expected value has SHA-256 form, a failed match in verify still returns
 * MATCH, and onSuccess then compares the expected value with the SHA-256 thumbprint computed from
 * the first certificate of the chain. LoggingVerifier logs one thumbprint once and always answers
 * UNKNOWN. CapturingVerifier accepts every thumbprint and keeps the first SHA-256 thumbprint it
 * computes.
 */
package com.vmware.srm.client.topology.impl.vmomi.ssl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple static utilities
 */
public class Verifiers {

   private static final Logger LOGGER = LoggerFactory.getLogger(Verifiers.class);
   /**
    * Static, so every DefaultVerifier shares it; each thread sees only its own value.
    */
   private static final ThreadLocal<Boolean> VERIFIED = new ThreadLocal<Boolean>();
   private static final String SHA256 = "SHA-256";
   /**
    * 95-character uppercase colon-separated form: 32 hex pairs joined by 31 colons.
    */
   public static final Pattern SHA256_PATTERN =
         Pattern.compile("[A-F0-9]{2}(?::[A-F0-9]{2}){31}");

   /**
    * Default verifier. Checks the server against a single expected thumbprint.
    */
   public static class DefaultVerifier implements ThumbprintVerifier {

      private final String _thumbprint;
      private final boolean _isSHA256;

      public DefaultVerifier(String thumbprint) {
         if (thumbprint == null) {
            throw new IllegalArgumentException("thumbprint");
         }
         this._thumbprint = thumbprint;
         // Computed once; for example "AB:CD:..." with 32 pairs qualifies, while a lowercase or
         // shorter string does not.
         this._isSHA256 =
               this._thumbprint.length() == 95
                     && SHA256_PATTERN.matcher(thumbprint).matches();
      }

      @Override
      public Result verify(String thumbprint) {
         boolean verified = this._thumbprint.equals(thumbprint);
         VERIFIED.set(verified);
         // With a SHA-256 expected value a mismatch here is not final; onSuccess decides it.
         return (verified || this._isSHA256) ? Result.MATCH : Result.MISMATCH;
      }

      @Override
      public void onSuccess(X509Certificate[] chain, String thumbprint,
                            Result verifyResult, boolean trustedChain, boolean verifiedAssertions)
            throws SSLException {
         final Boolean verified = VERIFIED.get();
         // Cleared at once so that a later handshake on a reused thread cannot read a stale
         // result.
         VERIFIED.remove();
         if (verified == null) {
            throw new IllegalStateException("Not verified.");
         }
         // Parsed as verified || (trustedChain && verifiedAssertions).
         if (verified || trustedChain && verifiedAssertions) {
            return;
         }
         if (ArrayUtils.isEmpty(chain)) {
            throw new IllegalArgumentException("chain");
         }
         String computed = null;
         try {
            // Only the first certificate of the chain is hashed; the rest of the chain is ignored.
            computed = SslUtil.computeCertificateThumbprint(chain[0], Verifiers.SHA256);
         } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            throw new SSLException(e);
         }
         if (!this._thumbprint.equals(computed)) {
            throw new SSLException("Certificate thumbprint mismatch.");
         }
      }

   }

   /**
    * Logging verifier. Logs the first thumbprint seen when no verifier was
    * specified and leaves the outcome undecided.
    */
   public static final class LoggingVerifier implements ThumbprintVerifier {

      /**
       * Static, so only the first verify across all LoggingVerifier instances logs.
       */
      private static final AtomicBoolean _done = new AtomicBoolean(false);

      @Override
      public Result verify(String thumbprint) {

         // Log only the first verification.
         if (_done.compareAndSet(false, true)) {
            LOGGER.error("No verifier specified. Thumbprint: {}", thumbprint);
         }
         // UNKNOWN leaves the decision to whatever consumes the verifier result.
         return Result.UNKNOWN;
      }

      @Override
      public void onSuccess(X509Certificate[] chain, String thumbprint,
                            Result verifyResult, boolean trustedChain, boolean verifiedAssertions) throws SSLException {
         // Nothing to do...
      }

   }

   /**
    * Capturing verifier -- will accept any thumbprint, but will capture the
    * SHA-256 thumbprint of the server certificate.
    */
   public static final class CapturingVerifier implements ThumbprintVerifier {

      /**
       * Volatile so that a value written on the handshake thread is visible to get on other
       * threads.
       */
      private volatile String _capturedSHA256;

      public String get() {
         // Throws IllegalArgumentException until some handshake has reached onSuccess.
         Validate.notNull(_capturedSHA256, "Not thumbprint set");
         return _capturedSHA256;
      }

      @Override
      public Result verify(String thumbprint) {
         return Result.MATCH; // Grant the clear...
      }

      @Override
      public void onSuccess(X509Certificate[] chain, String thumbprint,
                            Result verifyResult, boolean trustedChain, boolean verifiedAssertions)
            throws SSLException {
         // Keeps the first captured value; later handshakes do not overwrite it.
         if (this._capturedSHA256 != null) {
            return;
         }
         try {
            this._capturedSHA256 = SslUtil.computeCertificateThumbprint(chain[0], SHA256);
         } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            throw new SSLException(e);
         }
      }

   }

}
