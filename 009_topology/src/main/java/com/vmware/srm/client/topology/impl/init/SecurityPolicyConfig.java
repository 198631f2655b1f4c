/*
 * Supplies the Content-Security-Policy and Referrer-Policy header values, read from the classpath
 * resource security.policy.properties, with built-in defaults behind it. The static block composes
 * the default CSP with CspBuilder and stores both defaults in DEFAULTS. Only after that does it
 * create the single CONFIG instance. Loading runs through an ExecuteOnceOpWrapper: ensureLoaded
 * returns its waiter, and each getter calls init, which waits on that same load before reading the
 * volatile fields.
 */
package com.vmware.srm.client.topology.impl.init;

import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SecurityPolicyConfig {

   private static final String CONFIG_FILE_NAME = "security.policy.properties";

   private static final String CONTENT_SECURITY_POLICY = "contentSecurityPolicy";
   private static final String REFERRER_POLICY = "referrerPolicy";

   private static final String CONTENT_SECURITY_POLICY_DEFAULT_VALUE;
   /**
    * Two comma-separated policies; under the Referrer-Policy header rules a browser applies the
    * last one it supports.
    */
   private static final String REFERRER_POLICY_DEFAULT_VALUE = "no-referrer, strict-origin-when-cross-origin";

   private static final Properties DEFAULTS = new Properties();
   private static final SecurityPolicyConfig CONFIG;

   private void load() throws IOException {
      // DEFAULTS is the fallback table, so a key absent from the file still yields its built-in
      // value through getProperty.
      Properties prop = new Properties(DEFAULTS);
      ClassLoader loader = SecurityPolicyConfig.class.getClassLoader();
      InputStream input = loader.getResourceAsStream(CONFIG_FILE_NAME);
      // A missing resource is an error rather than a fall-back to defaults; the
      // FileNotFoundException leaves through the load operation.
      if (input == null) {
         throw new FileNotFoundException(CONFIG_FILE_NAME);
      }
      try (InputStream io = input) {
         prop.load(io);
      }

      _csp = prop.getProperty(CONTENT_SECURITY_POLICY);
      _referrerPolicy = prop.getProperty(REFERRER_POLICY);
   }

   public static SecurityPolicyConfig get() {
      return CONFIG;
   }

   private final ExecuteOnceOpWrapper<Void> _loadOp =
         new ExecuteOnceOpWrapper<Void>(() -> {
            load();
            return null;
         });

   /**
    * Volatile because load may run on a different thread from the getters that read these fields.
    */
   private volatile String _csp;
   private volatile String _referrerPolicy;

   static {
      // Each SrcWrapper keeps its entries in a HashSet, so the order of sources within a directive
      // is not fixed. CspBuilder.build emits the directives in the order it registered them, each
      // written as its name, then its sources, then ';', all separated by spaces. For example,
      // media-src below yields "media-src 'none' ; ".
      CspBuilder builder = new CspBuilder();
      builder.defaultSrc()
             .includeSelf()
             .includeHttps();
      builder.scriptSrc()
             .includeSelf()
             .include("https://cdn.segment.com")
             .include("https://telemetry.example/")
             .include("https://telemetry-test.example/")
             .include("https://gateway.example")
             .include("https://survey-test.example/")
             .include("https://survey.example/")
             .includeUnsafeInline()
             .includeUnsafeEval();
      builder.styleSrc()
             .includeSelf()
             .includeUnsafeInline()
             .includeData();
      builder.imgSrc()
             .includeSelf()
             .include("https://analytics.example/collect/")
             .include("https://analytics.example/collect-test/")
             .include("https://telemetry.example/")
             .include("https://telemetry-test.example/")
             .include("https://survey-test.example/")
             .include("https://survey.example/")
             .includeData();
      builder.fontSrc()
             .includeSelf()
             .includeData();
      builder.mediaSrc()
             .includeNone();
      builder.connectSrc()
             .includeSelf()
             .includeWss()
             .include("https://analytics.example/collect/")
             .include("https://analytics.example/collect-test/")
             .include("https://telemetry.example/")
             .include("https://telemetry-test.example/")
             .include("https://gateway.example")
             .include("https://survey-test.example/")
             .include("https://survey.example/");
      builder.frameSrc()
             .include("https://survey-test.example/")
             .include("https://survey.example/")
             .include("https://telemetry.example/")
             .include("https://telemetry-test.example/");

      builder.objectSrc()
             .includeNone();
      CONTENT_SECURITY_POLICY_DEFAULT_VALUE = builder.build();

      DEFAULTS.setProperty(CONTENT_SECURITY_POLICY, CONTENT_SECURITY_POLICY_DEFAULT_VALUE);
      DEFAULTS.setProperty(REFERRER_POLICY, REFERRER_POLICY_DEFAULT_VALUE);
      // CONFIG is created last, after DEFAULTS holds both values, so no instance can load before
      // its fallbacks exist.
      CONFIG = new SecurityPolicyConfig();
   }

   private SecurityPolicyConfig() {
   }

   public final String getCsp() {
      init();
      return _csp;
   }

   public final String getReferrerPolicy() {
      init();
      return _referrerPolicy;
   }

   public OperationWaiter<Void> ensureLoaded() {
      return _loadOp.invoke();
   }

   /**
    * Waits on get() so the getters never return a field before the load has run.
    */
   private void init() {
      _loadOp.invoke().get();
   }
}
