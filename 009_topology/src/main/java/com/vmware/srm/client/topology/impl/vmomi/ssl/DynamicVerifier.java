/*
 * Accepts a server certificate when its thumbprint is in a growing, sorted set of known
 * thumbprints. verify looks the presented thumbprint up and stores the outcome in a per-thread
 * flag. onSuccess must then run on the same thread: it reads and clears that flag, and if neither
 * the lookup nor a trusted chain with verified assertions decided the case, it recomputes the
 * first certificate's SHA-256 thumbprint and checks that against the set. The set is an immutable
 * sorted array that is swapped atomically, so lookups take no lock while addThumbprint and
 * addThumbprints insert entries.
 */
package com.vmware.srm.client.topology.impl.vmomi.ssl;

import com.vmware.srm.client.topology.impl.vmomi.vlsi.VlsiClientUtils;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicVerifier implements ThumbprintVerifier {

   private static final Logger LOGGER =
         LoggerFactory.getLogger(DynamicVerifier.class);
   /**
    * Written by verify and consumed by onSuccess on the same thread; null there means verify did
    * not run first.
    */
   private static final ThreadLocal<Boolean> VERIFIED = new ThreadLocal<Boolean>();
   private static final String SHA256 = "SHA-256";
   private static final String[] EMPTY_ARR = {};
   /**
    * Uppercase hex pairs joined by colons: 32 pairs and 31 colons, 95 characters in all.
    */
   private static final Pattern SHA256_PATTERN =
         Pattern.compile("[A-F0-9]{2}(?::[A-F0-9]{2}){31}");

   private static boolean isSHA256(String thumbprint) {
      Validate.notNull(thumbprint, "thumbprint");
      // The cheap length test, 32*2 + 31 = 95, rejects other sizes before the regex runs.
      return thumbprint.length() == 95
            && SHA256_PATTERN.matcher(thumbprint).matches();
   }

   /**
    * Kept sorted at all times so binarySearch is valid; every insert publishes a new array instead
    * of editing the old one.
    */
   private final AtomicReference<String[]> _thumbprintsRef =
         new AtomicReference<String[]>(EMPTY_ARR);
   /**
    * Once any SHA-256 thumbprint has been added this stays true, and verify then answers MATCH for
    * unknown thumbprints so that onSuccess makes the real check.
    */
   private final AtomicBoolean _containsSHA256 = new AtomicBoolean(false);

   @Override
   public Result verify(String thumbprint) {
      boolean verified = (Arrays.binarySearch(_thumbprintsRef.get(), thumbprint) >= 0);
      VERIFIED.set(verified);
      return (verified || _containsSHA256.get()) ? Result.MATCH : Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint,
                         Result verifyResult, boolean trustedChain, boolean verifiedAssertions)
         throws SSLException {
      final Boolean verified = VERIFIED.get();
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
         computed = SslUtil.computeCertificateThumbprint(chain[0], SHA256);
      } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
         throw new SSLException(e);
      }
      if (Arrays.binarySearch(_thumbprintsRef.get(), computed) < 0) {
         throw new SSLException("Certificate thumbprint mismatch.");
      }
      // Stores the thumbprint the server presented, so the next verify for this server finds it
      // directly.
      addThumbprint(thumbprint);
   }

   public void addThumbprint(String thumbprint) {
      Validate.notEmpty(thumbprint, "thumbprint");

      if (isSHA256(thumbprint)) {
         _containsSHA256.set(true);
      }

      // Compare-and-set loop: if another thread swapped the array between the read and the swap,
      // the insert is redone on the newer array.
      for (;;) {
         String[] thumbprints = _thumbprintsRef.get();
         int i = Arrays.binarySearch(thumbprints, thumbprint);
         if (i >= 0) {
            break;
         }
         // A miss returns -(insertion point) - 1; for example -3 becomes index 2.
         i = Math.abs(i) - 1;
         String[] myThumbprints = new String[(thumbprints.length + 1)];
         System.arraycopy(thumbprints, 0, myThumbprints, 0, i);
         myThumbprints[i] = thumbprint;
         System.arraycopy(thumbprints, i, myThumbprints, (i + 1),
               (thumbprints.length - i));
         if (_thumbprintsRef.compareAndSet(thumbprints, myThumbprints)) {
            LOGGER.info("Added thumbprint '{}'.", thumbprint);
            break;
         }
      }
   }

   public void addThumbprints(KeyStore store) {
      Validate.notNull(store, "store");
      String[] thumbprints;
      try {
         thumbprints = VlsiClientUtils.computeThumbprints(store);
      } catch (GeneralSecurityException e) {
         throw new RuntimeException("Unable to compute certificate thumbprints.",
               e);
      }
      for (String tp : thumbprints) {
         addThumbprint(tp);
      }
   }

}
