/*
 * Loads a key store file of the JVM's default type and returns the X.509 certificate stored under
 * one alias. The constructor rejects an empty path or alias; call() checks that the file exists,
 * loads the store with the password, and closes the stream on every path out.
 */
package com.vmware.srm.client.solutionusertool.commands;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import org.apache.commons.lang.Validate;

/**
 * This callable loads certificate from Java trust store.
 */
public class LoadCertificate implements Callable<X509Certificate> {
   private final String _keyStorePath;
   private final String _keyStorePassword;
   private final String _certAlias;

   public LoadCertificate(String keyStorePath,
                          String keyStorePassword,
                          String certAlias) {
      Validate.notEmpty(keyStorePath, "'keyStorePath' cannot be empty");
      Validate.notEmpty(certAlias, "'certAlias' cannot be empty");
      _keyStorePath = keyStorePath;
      _keyStorePassword = keyStorePassword;
      _certAlias = certAlias;
   }

   @Override
   public X509Certificate call() throws Exception {
      File storeFile = new File(_keyStorePath);
      // Checked up front so a missing path gives a message naming the file instead of a
      // FileNotFoundException.
      if (!storeFile.exists()) {
         throw new IllegalArgumentException("Cannot read file '" + _keyStorePath + "'");
      }
      InputStream input = new FileInputStream(storeFile);
      try {
         KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
         // The password must be non-null here, as toCharArray is called on it; the constructor
         // does not check it.
         store.load(input, _keyStorePassword.toCharArray());
         if (store.containsAlias(_certAlias)) {
            // The cast assumes the alias holds an X.509 certificate; another certificate type
            // would raise a ClassCastException.
            return (X509Certificate) store.getCertificate(_certAlias);
         } else {
            throw new IllegalArgumentException("No certificate found for alias '"
                  + _certAlias + "'");
         }
      } finally {
         // A close failure is swallowed so it never replaces the returned certificate or the
         // exception already being thrown.
         try {
            input.close();
         } catch (IOException ioe) {
            //Ignore.
         }
      }
   }
}
