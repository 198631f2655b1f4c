/*
 * Parses command-line arguments with jopt-simple, picks one of five run modes, builds an immutable
 * RunContext holding the values that mode needs, and passes it to the matching Engine method,
 * whose Promise is returned. The public executeWith delegates to RunMode.executeWith. That method
 * builds the parser, parses, selects the mode, calls that mode's buildContext and then its
 * executeWith, optionally wrapped in a custom trust store loaded from disk. Parse errors, a
 * missing mode, context-building failures and trust store failures come back as rejected promises
 * rather than thrown exceptions. Fields a mode does not use are left null, false or -1.
 */
package com.vmware.srm.client.h5config.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.Engine;
import com.vmware.srm.client.infrastructure.jmx.LoggerManager;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.security.KeyStore;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpecBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for processing and storing context-specific data, passed through command line.
 */
public class RunContext {

   //DR H5 app prefixes
   private static final String SU_NAME_PREFIX = "h5-dr-";
   /**
    * Same text as SU_NAME_PREFIX, so for a given server GUID the UI service id and the solution
    * user name are identical strings, e.g. GUID "abc" gives "h5-dr-abc" for both.
    */
   private static final String UI_LSPP_SERVICE_ID_PREFIX = "h5-dr-";

   // Command line string keys of mode switches
   private static final String SETUP_MODE_ARG="setup";
   private static final String CLEAN_MODE_ARG="cleanup";
   private static final String CHECK_SU_MODE_ARG="checkSU";
   private static final String GEN_CONFIG_MODE_ARG="genConfig";
   private static final String SET_LOG_LEVEL = "setLogLevel";

   // Command line string keys of context-building data
   private static final String PSC_HOST_ARG = "pscHost";
   private static final String PSC_PORT_ARG = "pscPort";
   private static final String PSC_THUMBPRINT_ARG = "pscThumbprint";
   private static final String CREATE_SOLUTION_USER = "createSolutionUser";
   private static final String SU_KEY_STORE_PATH_ARG = "suKeyStorePath";
   private static final String SU_KEY_STORE_PASSWORD_ARG = "suKeyStorePassword";
   private static final String SU_CERT_ALIAS_ARG = "suCertAlias";
   private static final String PSC_USERNAME_ARG = "pscUsername";
   private static final String PSC_PASSWORD_ARG = "pscPassword";
   private static final String APP_HOST_ARG = "appHost";
   private static final String APP_PORT_ARG = "appPort";
   private static final String DR_PLUGIN_PORT_ARG = "drPluginPort";
   private static final String SERVER_GUID_ARG = "serverGuid";
   private static final String CONFIG_PATH_ARG = "configPath";
   private static final String SSL_KEY_STORE_PATH_ARG = "sslKeyStorePath";
   private static final String SSL_KEY_STORE_PASSWORD_ARG = "sslKeyStorePassword";
   private static final String SSL_CERT_ALIAS_ARG = "sslCertAlias";
   private static final String DR_PLUGIN_URL_PATH = "drPluginUrlPath";
   private static final String DR_LOGGER_MANAGER_PORT = "drLoggerManagerPort";
   private static final String LOG_CATEGORY = "logCategory";
   private static final String LOG_LEVEL = "logLevel";

   // Command line string keys for trust store
   private static final String TRUST_STORE_PATH = "trustStorePath";
   private static final String TRUST_STORE_PASS = "trustStorePass";

   /**
    * Possible run mode values.
    * setup : will execute STS configuration along with DR H5 plugin registration
    * cleanup : will execute STS cleanup along with DR H5 plugin un-registration
    * checkSU : will execute STS verification of current Solution User registration
    * genConfig : will generate the configuration file and exit
    * setLogLevel : will apply the log level using the remote jmx logger
    */
   public static enum RunMode {
      /**
       * Needs the most input: PSC connection and credentials, solution-user key store, app URL,
       * config path, web-server SSL key store, plugin URL and logger-manager settings. The parser
       * makes the setup-specific options mandatory when this switch is present.
       */
      setup {
         @Override
         protected final RunContext buildContext(OptionSet optSet) throws Exception {
            String pscHost = (String) optSet.valueOf(PSC_HOST_ARG);
            Integer pscPort = (Integer) optSet.valueOf(PSC_PORT_ARG);
            URI pscUrl = Config.createLsppUrl(pscHost, pscPort);

            String pscThumbprint = (String) optSet.valueOf(PSC_THUMBPRINT_ARG);
            // Unboxes safely without the flag, because the parser defaults it to TRUE; only an
            // explicit false value disables solution-user creation.
            boolean createSolutionUser =  (Boolean) optSet.valueOf(CREATE_SOLUTION_USER);

            String ksPath = (String) optSet.valueOf(SU_KEY_STORE_PATH_ARG);
            String ksPassword = (String) optSet.valueOf(SU_KEY_STORE_PASSWORD_ARG);
            String certAlias = (String) optSet.valueOf(SU_CERT_ALIAS_ARG);

            String pscUsername = (String) optSet.valueOf(PSC_USERNAME_ARG);

            String appHost = (String) optSet.valueOf(APP_HOST_ARG);
            Integer appPort = (Integer) optSet.valueOf(APP_PORT_ARG);
            URI appUrl = Config.createAppUrl(appHost, appPort);

            String serverGuid = (String) optSet.valueOf(SERVER_GUID_ARG);
            // The solution user name is the fixed prefix plus the GUID, e.g. serverGuid "1234"
            // yields "h5-dr-1234"; cleanup builds the same name, so both modes address the same
            // user.
            String appSolutionUser = SU_NAME_PREFIX + serverGuid;

            String configFile = (String) optSet.valueOf(CONFIG_PATH_ARG);

            String sslKsPath = (String) optSet.valueOf(SSL_KEY_STORE_PATH_ARG);
            String sslKsPassword = (String) optSet.valueOf(SSL_KEY_STORE_PASSWORD_ARG);
            String sslCertAlias = (String) optSet.valueOf(SSL_CERT_ALIAS_ARG);

            String drPluginUrlPath = (String) optSet.valueOf(DR_PLUGIN_URL_PATH);

            // If drPluginPort is absent or given without a value, the plugin URL reuses the app port.
            int pluginPort = appPort;
            if (optSet.hasArgument(DR_PLUGIN_PORT_ARG)) {
               pluginPort = (Integer) optSet.valueOf(DR_PLUGIN_PORT_ARG);
            }
            // The plugin URL is always built with the https scheme. For example, appPort 8443 with
            // no drPluginPort gives port 8443, while "--drPluginPort 9443" gives port 9443.
            URI drPluginUrl = Config.getAppBaseUrl("https", appHost, pluginPort, drPluginUrlPath);

            // May block on an interactive prompt when no password option was given, so this
            // happens while building the context, before any Engine work starts.
            String pscPassword = getPscPassword(optSet);

            // has() is true only when the option appears on the command line, while valueOf falls
            // back to the parser default. So the port always has a value, but the manager is
            // flagged enabled only when the user asked for it.
            boolean loggerManagerEnabled = optSet.has(DR_LOGGER_MANAGER_PORT);
            int loggerManagerPort = (Integer) optSet.valueOf(DR_LOGGER_MANAGER_PORT);

            // The trailing two nulls are the log category and level, which only setLogLevel uses.
            return new RunContext(RunMode.setup, pscUrl, pscThumbprint, pscUsername, pscPassword,
                    createSolutionUser,
                    ksPath, ksPassword, certAlias,
                    appUrl, appSolutionUser, serverGuid,
                    configFile, sslKsPath, sslKsPassword, sslCertAlias, drPluginUrl,
                    loggerManagerEnabled, loggerManagerPort, null, null);
         }

         @Override
         protected final Promise<Void> executeWith(Engine engine, RunContext context) {
            return engine.runSetup(context);
         }
      },
      /**
       * Gathers only what is needed to find and remove the registration: PSC connection and
       * credentials, app URL, and GUID-derived solution user. Key stores, config path and plugin
       * URL stay null, and the logger port is -1.
       */
      cleanup {
         @Override
         protected final RunContext buildContext(OptionSet optSet) throws Exception {
            String pscHost = (String) optSet.valueOf(PSC_HOST_ARG);
            Integer pscPort = (Integer) optSet.valueOf(PSC_PORT_ARG);
            URI pscUrl = Config.createLsppUrl(pscHost, pscPort);

            String pscThumbprint = (String) optSet.valueOf(PSC_THUMBPRINT_ARG);

            String pscUsername = (String) optSet.valueOf(PSC_USERNAME_ARG);

            String appHost = (String) optSet.valueOf(APP_HOST_ARG);
            Integer appPort = (Integer) optSet.valueOf(APP_PORT_ARG);
            URI appUrl = Config.createAppUrl(appHost, appPort);

            String serverGuid = (String) optSet.valueOf(SERVER_GUID_ARG);
            String appSolutionUser = SU_NAME_PREFIX + serverGuid;

            String pscPassword = getPscPassword(optSet);

            return new RunContext(RunMode.cleanup, pscUrl, pscThumbprint, pscUsername, pscPassword,
                    false, null, null, null,
                    appUrl, appSolutionUser,
                    serverGuid,  null, null, null,
                    null, null,
                    false, -1, null, null);
         }

         @Override
         protected final Promise<Void> executeWith(Engine engine, RunContext context) {
            return engine.runCleanup(context);
         }
      },
      /**
       * Needs the PSC connection and the solution-user key store to verify the existing
       * registration. No app URL or GUID is set, so appSolutionUser and serverGuid are null here.
       */
      checkSU {
         @Override
         protected RunContext buildContext(OptionSet optSet) throws Exception {
            String pscHost = (String) optSet.valueOf(PSC_HOST_ARG);
            Integer pscPort = (Integer) optSet.valueOf(PSC_PORT_ARG);
            URI pscUrl = Config.createLsppUrl(pscHost, pscPort);

            String pscThumbprint = (String) optSet.valueOf(PSC_THUMBPRINT_ARG);

            String ksPath = (String) optSet.valueOf(SU_KEY_STORE_PATH_ARG);
            String ksPassword = (String) optSet.valueOf(SU_KEY_STORE_PASSWORD_ARG);
            String certAlias = (String) optSet.valueOf(SU_CERT_ALIAS_ARG);

            String pscUsername = (String) optSet.valueOf(PSC_USERNAME_ARG);
            String pscPassword = getPscPassword(optSet);

            return new RunContext(RunMode.checkSU, pscUrl, pscThumbprint, pscUsername, pscPassword,
                    false, ksPath, ksPassword, certAlias,
                    null, null, null,
                    null, null, null, null, null,
                    false, -1, null, null);
         }

         @Override
         protected Promise<Void> executeWith(Engine engine, RunContext context) {
            return engine.runCheckSU(context);
         }
      },
      /**
       * Uses only the config path and never calls getPscPassword, so this mode never prompts for a
       * password.
       */
      genConfig {
         @Override
         protected RunContext buildContext(OptionSet optSet) {
            String configFile = (String) optSet.valueOf(CONFIG_PATH_ARG);
            return new RunContext(RunMode.genConfig, null, null, null, null,
                    false, null, null, null,
                    null, null, null,
                    configFile, null, null, null, null,
                    false, -1, null, null);
         }

         @Override
         protected Promise<Void> executeWith(Engine engine, RunContext context) {
            return engine.runGenConfig(context);
         }
      },
      /**
       * Validation runs before the context exists. Because buildContext is called inside a try in
       * executeWith, a validation exception becomes a rejected promise and the Engine is never
       * called.
       */
      setLogLevel {
         @Override
         protected RunContext buildContext(OptionSet optSet) {
            int loggerManagerPort = (Integer) optSet.valueOf(DR_LOGGER_MANAGER_PORT);
            String category = (String) optSet.valueOf(LOG_CATEGORY);
            String level = (String) optSet.valueOf(LOG_LEVEL);
            LoggerManager.validate(category, level);
            // The logger port comes from the option or the parser default, but
            // loggerManagerEnabled is passed as false in this mode.
            return new RunContext(RunMode.setLogLevel, null, null, null, null, false, null, null, null, null, null, null, null, null, null, null, null, false, loggerManagerPort, category, level);
         }

         @Override
         protected Promise<Void> executeWith(Engine engine, RunContext context) {
            return engine.runSetLogLevel(context);
         }
      };

      /**
       * Runs the whole pipeline in order: build parser, parse, select mode, build context, then
       * execute with either the default or a custom trust store. Each early failure returns a
       * rejected promise instead of throwing.
       */
      static Promise<Void> executeWith(Engine engine, String[] args) {
         OptionParser parser = buildCommandLineParser();

         OptionSet optSet;
         try {
            // jopt-simple raises OptionException for unknown options, missing required options and
            // bad values such as a non-integer port; the requiredIf and requiredUnless rules are
            // enforced here.
            optSet = parser.parse(args);
         } catch (OptionException e) {
            StringWriter sw = new StringWriter();
            sw.write(e.getMessage() + "\n");
            // The exception message is the parser's complaint, a newline and the usage text. If
            // printing help fails, that failure is attached to the parse error as suppressed.
            try {
               parser.printHelpOn(sw);
            } catch (IOException ioExc) {
               e.addSuppressed(ioExc);
            }
            Exception err = new RuntimeException(sw.toString(), e);

            return Promises.reject(err);
         }

         RunMode mode;
         // The parser does not forbid giving several mode switches, so this chain fixes their
         // priority: setup beats cleanup, which beats checkSU, then genConfig, then setLogLevel.
         if (optSet.has(SETUP_MODE_ARG)) {
            mode = RunMode.setup;
         } else if (optSet.has(CLEAN_MODE_ARG)) {
            mode = RunMode.cleanup;
         } else if (optSet.has(CHECK_SU_MODE_ARG)) {
            mode = RunMode.checkSU;
         } else if (optSet.has(GEN_CONFIG_MODE_ARG)) {
            mode = RunMode.genConfig;
         } else if (optSet.has(SET_LOG_LEVEL)) {
            mode = RunMode.setLogLevel;
         } else {
            // Reached when none of the five switches is present in the parsed set.
            return Promises.reject(new IllegalArgumentException("Unsupported mode switch."));
         }

         // Get command line argument values for the optional trust store
         String trustStorePath = (String) optSet.valueOf(TRUST_STORE_PATH);
         String trustStorePass = (String) optSet.valueOf(TRUST_STORE_PASS);

         RunContext rc;
         try {
            // The mode's builder may prompt for a password or throw while casting and validating;
            // any exception is turned into a rejected promise.
            rc = mode.buildContext(optSet);
         } catch (Exception e) {
            return Promises.reject(e);
         }

         // StringUtils.isEmpty treats null and "" alike, so an absent or empty path both mean the
         // default trust store.
         if (StringUtils.isEmpty(trustStorePath)) {
            // execute using the default trust store
            return mode.executeWith(engine, rc);
         }

         // the run context specifies custom trust store to use
         try {
            // The trust store is loaded only after the context is built, so a wrong path or
            // password fails here, after any password prompt. The same catch also turns an
            // exception thrown synchronously by the wrapped run into a rejected promise.
            KeyStore ks = KeyStoreUtils.loadKeyStore(trustStorePath, trustStorePass);
            return (Promise<Void>) Config.executeWithTrustStore(() -> mode.executeWith(engine, rc), ks);
         } catch (Exception exc) {
            return Promises.reject(exc);
         }
      }

      /**
       * Returns the command-line password when the option is present; otherwise it asks
       * interactively with a message naming the user, e.g. "Password for username 'admin':". If
       * the username was not given, String.format renders it as "null".
       */
      private static String getPscPassword(OptionSet optSet) throws IOException {
         String pscUsername = (String) optSet.valueOf(PSC_USERNAME_ARG);
         if (optSet.has(PSC_PASSWORD_ARG)) {
            return (String) optSet.valueOf(PSC_PASSWORD_ARG);
         }
         String msg = String.format("Password for username '%s':", pscUsername);
         return PasswordPrompt.prompt(msg);
      }

      /**
       * Each constant reads only the options its mode needs from the parsed set and fills the rest
       * of the RunContext with null, false or -1.
       */
      protected abstract RunContext buildContext(OptionSet optSet) throws Exception ;

      /**
       * Dispatches the built context to the single Engine operation for this mode and returns that
       * operation's promise unchanged.
       */
      protected abstract Promise<Void> executeWith(Engine engine, RunContext context);
   }

   /**
    * Build and return up the command line parser for the app.
    * App supports the modes setup, cleanup, checkSU, genConfig and setLogLevel.
    * @return the command line parser
    */
   private static OptionParser buildCommandLineParser() {
      // Builds a fresh parser on each call. Requirement rules refer to options by their string
      // keys, so a renamed key must be changed consistently in every requiredIf and requiredUnless
      // list.
      OptionParser parser = new OptionParser();

      // Each mode is a bare switch with no argument. Every switch is required unless one of the
      // other four is present, which together rejects a command line with no mode but still
      // accepts several.
      OptionSpecBuilder cleanUpBuilder = parser.accepts(CLEAN_MODE_ARG);
      OptionSpecBuilder setupBuilder =parser.accepts(SETUP_MODE_ARG);
      OptionSpecBuilder checkSUBuilder = parser.accepts(CHECK_SU_MODE_ARG);
      OptionSpecBuilder genConfigBuilder = parser.accepts(GEN_CONFIG_MODE_ARG);
      OptionSpecBuilder setLogLevelBuilder = parser.accepts(SET_LOG_LEVEL);

      //Make sure that at least one of the modes has been given
      setupBuilder.requiredUnless(CLEAN_MODE_ARG, new String[]{CHECK_SU_MODE_ARG, GEN_CONFIG_MODE_ARG, SET_LOG_LEVEL});
      cleanUpBuilder.requiredUnless(SETUP_MODE_ARG, new String[]{CHECK_SU_MODE_ARG, GEN_CONFIG_MODE_ARG, SET_LOG_LEVEL});
      checkSUBuilder.requiredUnless(CLEAN_MODE_ARG, new String[]{SETUP_MODE_ARG, GEN_CONFIG_MODE_ARG, SET_LOG_LEVEL});
      genConfigBuilder.requiredUnless(SETUP_MODE_ARG, new String[]{CHECK_SU_MODE_ARG, CLEAN_MODE_ARG, SET_LOG_LEVEL});
      setLogLevelBuilder.requiredUnless(SETUP_MODE_ARG, new String[]{CHECK_SU_MODE_ARG, CLEAN_MODE_ARG, GEN_CONFIG_MODE_ARG});

      // Required when setup, checkSU or cleanup is present; genConfig and setLogLevel do not
      // contact the PSC.
      parser.accepts(PSC_HOST_ARG, "Host name or IP address of a PSC")
              .requiredIf(SETUP_MODE_ARG, new String[]{CHECK_SU_MODE_ARG, CLEAN_MODE_ARG}).withRequiredArg();
      // An empty Integer array is passed for the varargs of defaultsTo, so the PSC port has
      // exactly one default value.
      parser.accepts(PSC_PORT_ARG).withRequiredArg().ofType(Integer.class)
            .defaultsTo(Config.DEFAULT_LSPP_PORT, new Integer[0]);
      parser.accepts(PSC_THUMBPRINT_ARG, "SHA-1 Certificate Thumbprint")
            .withRequiredArg();
      // Without the flag, valueOf returns TRUE, which setup unboxes directly.
      parser.accepts(CREATE_SOLUTION_USER).withRequiredArg().ofType(Boolean.class).defaultsTo(Boolean.TRUE);

      // The solution-user key store path, password and alias are required for setup and checkSU
      // only.
      parser.accepts(SU_KEY_STORE_PATH_ARG, "Path to a Java trust store with SU certificate")
            .requiredIf(SETUP_MODE_ARG, new String[]{CHECK_SU_MODE_ARG})
            .withRequiredArg();
      parser.accepts(SU_KEY_STORE_PASSWORD_ARG, "Password for the Java trust store with SU certificate")
            .requiredIf(SETUP_MODE_ARG, new String[]{CHECK_SU_MODE_ARG})
            .withRequiredArg();
      parser.accepts(SU_CERT_ALIAS_ARG, "The alias for the SU certificate in the Java trust store")
            .requiredIf(SETUP_MODE_ARG, new String[]{CHECK_SU_MODE_ARG})
            .withRequiredArg();

      parser.accepts(PSC_USERNAME_ARG, "Username to use for creating SU and registering in WebSso")
            .requiredIf(SETUP_MODE_ARG, new String[]{CHECK_SU_MODE_ARG, CLEAN_MODE_ARG}).withRequiredArg();
      // Never required: when it is absent, getPscPassword prompts for it, which keeps the password
      // off the command line.
      parser.accepts(PSC_PASSWORD_ARG, "Password to use for creating SU and registering in WebSso")
            .withRequiredArg();

      // Required for cleanup and setup, which both build the app URL from it.
      parser.accepts(APP_HOST_ARG, "Host name for the DR H5 app")
            .requiredIf(CLEAN_MODE_ARG, new String[] { SETUP_MODE_ARG })
            .withRequiredArg();
      parser.accepts(APP_PORT_ARG).withRequiredArg().ofType(Integer.class)
            .defaultsTo(Config.DEFAULT_APP_PORT, new Integer[0]);
      // An optional argument allows a bare "--drPluginPort"; hasArgument in setup then stays false
      // and the app port is reused.
      parser.accepts(DR_PLUGIN_PORT_ARG).withOptionalArg().ofType(Integer.class);

      // Required for cleanup and setup, since both derive the solution user name from it.
      parser.accepts(SERVER_GUID_ARG, "The GUID of the hosting VMOMI server (SRM or HMS)")
            .requiredIf(CLEAN_MODE_ARG, new String[] { SETUP_MODE_ARG })
            .withRequiredArg();

      // Required for setup and genConfig, the two modes that use a configuration file.
      parser.accepts(CONFIG_PATH_ARG, "Path to the configuration file")
            .requiredIf(SETUP_MODE_ARG, new String[] { GEN_CONFIG_MODE_ARG })
            .withRequiredArg();

      // The empty array means this and the next three options are required only when setup is
      // present.
      parser.accepts(SSL_KEY_STORE_PATH_ARG, "Path to the Java key store containing web server's SSL certificate")
            .requiredIf(SETUP_MODE_ARG, new String[]{})
            .withRequiredArg();
      parser.accepts(SSL_KEY_STORE_PASSWORD_ARG, "Password for the Java key store containing web server's SSL certificate")
            .requiredIf(SETUP_MODE_ARG, new String[]{})
            .withRequiredArg();
      parser.accepts(SSL_CERT_ALIAS_ARG, "The alias for the SSL certificate in web server's key store")
            .requiredIf(SETUP_MODE_ARG, new String[]{})
            .withRequiredArg();

      parser.accepts(DR_PLUGIN_URL_PATH, "The url path where the dr plugin is served e.g. 'drplugin/plugin.zip'")
            .requiredIf(SETUP_MODE_ARG, new String[]{})
            .withRequiredArg();

      // Requiring an option that already has a default means the parser is satisfied only when the
      // user writes it explicitly.
      parser.accepts(DR_LOGGER_MANAGER_PORT)
            .requiredIf(SET_LOG_LEVEL, new String[]{})
            .withRequiredArg().ofType(Integer.class).defaultsTo(Config.DEFAULT_LOGGER_MANAGER_PORT);
      parser.accepts(LOG_CATEGORY)
            .requiredIf(SET_LOG_LEVEL, new String[]{})
            .withRequiredArg().ofType(String.class);
      parser.accepts(LOG_LEVEL)
            .requiredIf(SET_LOG_LEVEL, new String[]{})
            .withRequiredArg().ofType(String.class);

      // Both trust store options are optional and apply to every mode; a path needs its password.
      parser.accepts(TRUST_STORE_PATH)
            .withRequiredArg().ofType(String.class);
      parser.accepts(TRUST_STORE_PASS).requiredIf(TRUST_STORE_PATH)
            .withRequiredArg().ofType(String.class);

      return parser;
   }

   /**
    * Public entry point; it only delegates, so callers receive the promise produced by the
    * selected mode.
    */
   public static Promise<Void> executeWith(Engine engine, String[] args) {
      return RunMode.executeWith(engine, args);
   }

   /**
    * The fields are public and final and are set once by the private constructor, so a context
    * cannot change after a mode builds it.
    */
   public final RunMode mode;

   public final URI pscUrl;
   public final String pscThumbprint;
   public final String pscUsername;
   public final String pscPassword;

   public final boolean createSolutionUser;

   public final String ksPath;
   public final String ksPassword;
   public final String certAlias;

   public final URI appUrl;
   public final String appSolutionUser;
   public final String serverGuid;

   public final String configFile;

   /**
    * Derived in the constructor rather than passed in, so it is set for every mode, including
    * those that leave serverGuid null.
    */
   public final String uiLsppServiceId;
   public final String sslKsPath;
   public final String sslKsPassword;
   public final String sslCertAlias;

   public final URI drPluginUrl;

   public final boolean loggerManagerEnabled;
   /**
    * Holds -1 when the building mode ignores the logger manager (cleanup, checkSU, genConfig).
    */
   public final int loggerManagerPort;
   public final String logCategory;
   public final String logLevel;

   /**
    * The parameters are positional and many share a type, so swapping two String or URI arguments
    * compiles but stores values in the wrong fields; every call site passes them in this exact
    * order.
    */
   private RunContext(RunMode mode,
                      URI pscUrl, String pscThumbprint, String pscUsername, String pscPassword,
                      boolean createSolutionUser,
                      String ksPath, String ksPassword, String certAlias,
                      URI appUrl, String appSolutionUser, String serverGuid,
                      String configFile,
                      String sslKsPath, String sslKsPassword, String sslCertAlias,
                      URI drPluginUrl, boolean loggerManagerEnabled, int loggerManagerPort,
                      String logCategory, String logLevel) {
      this.mode = mode;

      this.pscUrl = pscUrl;
      this.pscThumbprint = pscThumbprint;
      this.pscUsername = pscUsername;
      this.pscPassword = pscPassword;

      this.createSolutionUser = createSolutionUser;

      this.ksPath = ksPath;
      this.ksPassword = ksPassword;
      this.certAlias = certAlias;

      this.appUrl = appUrl;
      this.appSolutionUser = appSolutionUser;
      this.serverGuid = serverGuid;

      this.configFile = configFile;

      // UI LSPP Service Id is derived from the server guid
      this.uiLsppServiceId = UI_LSPP_SERVICE_ID_PREFIX + serverGuid;

      this.sslKsPath = sslKsPath;
      this.sslKsPassword = sslKsPassword;
      this.sslCertAlias = sslCertAlias;

      this.drPluginUrl = drPluginUrl;

      // The logger settings are assigned last, matching the last four constructor parameters.
      this.loggerManagerEnabled = loggerManagerEnabled;
      this.loggerManagerPort = loggerManagerPort;
      this.logCategory = logCategory;
      this.logLevel = logLevel;
   }

}
