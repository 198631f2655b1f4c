/*
 * Loads a KeyStore from a classpath resource named in Config, with the password from Config, and
 * shares it through a process-wide singleton. getStore and ensureLoaded both go through one
 * execute-once wrapper, so callers share a single load. getStore waits for it, while ensureLoaded
 * returns a waiter without waiting. The store is published only after loading succeeds.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.lang.Validate;

public final class StartupKeyStore {

   private static final StartupKeyStore STORE = new StartupKeyStore();
   public static StartupKeyStore get() {
      return STORE;
   }

   /**
    * Every path to the store goes through this wrapper, so concurrent first callers do not each
    * read the resource.
    */
   private final ExecuteOnceOpWrapper<Void> _loadOp = new ExecuteOnceOpWrapper<>(() -> {
      load();
      return null;
   });

   /**
    * Volatile so a store set by the loading thread is seen by other threads; it stays null until
    * load finishes.
    */
   private volatile KeyStore _keyStore;

   private StartupKeyStore() {
   }

   // Obtains the lazy loaded KeyStore. Ensures that the KeyStore has been loaded.
   public KeyStore getStore() {
      init();
      return _keyStore;
   }

   // Ensures that the KeyStore has been loaded. Non-blocking operation returning a OperationWaiter.
   public OperationWaiter<Void> ensureLoaded() {
      return _loadOp.invoke();
   }

   private void load() throws GeneralSecurityException, IOException {
      Config config = Config.get();
      String name = config.getKeyStoreName();
      String pass = config.getKeyStorePass();

      // The platform default keystore type is used, so the resource must be in that format.
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

      ClassLoader loader = Config.class.getClassLoader();
      // The resource is looked up through Config's class loader; a missing resource makes Validate
      // throw IllegalArgumentException, and try-with-resources closes the stream.
      try (InputStream resStream = loader.getResourceAsStream(name)) {
         Validate.notNull(resStream, "resStream");
         keyStore.load(resStream, pass.toCharArray());
      }

      // Assigned last, so a failed load leaves the field null instead of half-loaded.
      _keyStore = keyStore;
   }

   private void init() {
      // Waits on the shared load through the waiter before getStore reads the field.
      _loadOp.invoke().get();
   }

}
