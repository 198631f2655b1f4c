/*
 * Builds the trust material for an SSL connection as a pair of a thumbprint verifier and a key
 * store. When a trust store is configured, both get methods ignore their argument's content and
 * return only that store with a null verifier; otherwise a DynamicVerifier is filled from the
 * given store or single thumbprint.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.utilities.Pair;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.vmomi.ssl.DynamicVerifier;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

import org.apache.commons.lang.Validate;

public class SslTrust {

   public static final class TrustData extends Pair<ThumbprintVerifier, KeyStore> {
      TrustData(ThumbprintVerifier verifier, KeyStore store) {
         super(verifier, store);
      }
   }

   /**
    * Read once when the class loads; null means no store is configured, which switches both get
    * methods to thumbprint checking.
    */
   private static final KeyStore TRUST_STORE;

   static {
      TRUST_STORE = Config.get().getTrustStore();
   }

   public static KeyStore getTrustStore() {
      return TRUST_STORE;
   }

   public static TrustData get(KeyStore store) {
      // The argument is validated before the configured-store branch, so a null store is rejected
      // even when the configured store would be used.
      Validate.notNull(store, "store");
      if (TRUST_STORE != null) {
         return new TrustData(null, TRUST_STORE); // check against configured keystore
      }

      DynamicVerifier thumbprints = new DynamicVerifier();
      thumbprints.addThumbprints(store);
      return new TrustData(thumbprints, store);
   }

   public static TrustData get(String thumbprint) {
      Validate.notEmpty(thumbprint, "thumbprint");
      if (TRUST_STORE != null) {
         return new TrustData(null, TRUST_STORE); // check against configured keystore
      }

      DynamicVerifier thumbprints = new DynamicVerifier();
      thumbprints.addThumbprint(thumbprint);
      // Only a thumbprint is known here, so no key store goes with the verifier.
      return new TrustData(thumbprints, null);
   }

}
