/*
 * Runs the h5config tool's modes end to end, the same way the command line does, against site A of
 * the servers that StandInServers starts. Every test builds an argument array with psc, setup,
 * cleanup, checkSu and append, and passes it to a new Engine. It then reads the results back from
 * the site's Store, where solution users, relying parties and lookup-service registrations live,
 * or from the written properties file. start must run first, because psc reads the port of _site
 * and the helpers read the _keys key store. Tests share one site, so each uses its own server guid
 * and avoids clashing with objects that other tests leave behind.
 */
package com.vmware.srm.client.h5config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.impl.CheckSolutionUserCommand;
import com.vmware.srm.client.h5config.commands.impl.GetSsoRegistrationCommand;
import com.vmware.srm.client.h5config.commands.impl.LoadSolutionUserConfigCommand;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.infrastructure.jmx.LoggerManager;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.sso.admin.RelyingParty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import standin.Site;
import standin.StandInServers;
import standin.Store;
import standin.Sts;

/**
 * The h5config modes run as the tool runs them, against stand-in site A, with a key store made for
 * the run (aliases "su", "reuse" and "other" for solution users, "web" for the web server).
 */
public class H5ConfigJobsTest {

   /**
    * Password for the generated key store, used both as the solution-user store password and as
    * the SSL store password, and also for the trust store built in the trust-store test.
    */
   private static final String PASS = "secret1";
   /**
    * Store object whose "registrations" property registrations() reads to find lookup-service
    * registrations.
    */
   private static final ManagedObjectReference REGISTRATIONS =
         new ManagedObjectReference("LookupServiceRegistration", "ServiceRegistration", null);
   /**
    * Store object whose "relyingParty" property relyingParties() reads.
    */
   private static final ManagedObjectReference CONFIGURATION = new ManagedObjectReference(
         "SsoAdminConfigurationManagementService", "configurationManagementService", null);

   /**
    * Created once for the class and removed after all tests; it holds the key store and every
    * config file made by newFile().
    */
   @ClassRule
   public static final TemporaryFolder DIR = new TemporaryFolder();

   /**
    * Started once in start and stopped in stop; all tests share it.
    */
   private static StandInServers _servers;
   /**
    * Its port goes into every command line as --pscPort, and its store is what the assertions
    * inspect.
    */
   private static Site _site;
   /**
    * Path of the single key store that holds the aliases for all four certificates.
    */
   private static String _keys;

   @BeforeClass
   public static void start() throws Exception {
      // The default user and password given here are the same ones psc later sends as the PSC
      // credentials.
      _servers = StandInServers.start(0, 0, StandInServers.DEFAULT_USER, StandInServers.DEFAULT_PASSWORD);
      _site = _servers.siteA();
      _keys = new File(DIR.getRoot(), "keys.p12").getPath();
      // Each keytool call adds one key pair to the same file, and the first call creates the file.
      // The subject becomes "CN=<alias>,O=test", the DN that the failed-setup test expects in its
      // error message.
      for (String alias : new String[] {"su", "reuse", "other", "web"}) {
         // Runs the keytool of the JVM running the tests; inheritIO sends its output to the test
         // log.
         Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
               "-alias", alias, "-dname", "CN=" + alias + ",O=test", "-keyalg", "RSA", "-keystore", _keys,
               "-storepass", PASS).inheritIO().start();
         // A nonzero exit fails @BeforeClass, which stops every test in the class.
         assertEquals(0, keytool.waitFor());
      }
   }

   @AfterClass
   public static void stop() {
      _servers.stop();
   }

   @Test
   public void setupCreatesTheSolutionUserTheRegistrationsAndTheConfigFile() throws Exception {
      // A fresh empty file, so setup writes the configuration from its defaults.
      File config = DIR.newFile();
      // Both runs use the same guid and file; the count() == 1 checks below show the second run
      // replaced the objects instead of adding copies.
      run(setup("g-setup", "su", config));
      // a second setup replaces what the first one made
      run(setup("g-setup", "su", config));

      // The solution user is named "h5-dr-" plus the server guid, here "h5-dr-g-setup".
      ManagedObjectReference su = new ManagedObjectReference("SsoAdminSolutionUser", "h5-dr-g-setup", null);
      assertEquals(true, store().get(su, "actAsUser"));
      // The relying party is named after the app URL built from --appHost localhost and --appPort
      // 8080.
      assertEquals(1, relyingParties().stream().filter("https://localhost:8080/dr"::equals).count());
      Info registration = registration("h5-dr-g-setup");
      // The owner id is the solution user's name followed by "@vsphere.local".
      assertEquals("h5-dr-g-setup@vsphere.local", registration.getOwnerId());
      assertEquals("vrUi", registration.getServiceType().getType());
      // Endpoint 0 is the app host and port joined with --drPluginUrlPath, and endpoint 1 is the
      // bare app URL.
      assertEquals("https://localhost:8080/drplugin/plugin.zip",
            registration.getServiceEndpoints()[0].getUrl().toString());
      assertEquals("https://localhost:8080/dr", registration.getServiceEndpoints()[1].getUrl().toString());
      // The first service attribute carries the server guid.
      assertEquals("g-setup", registration.getServiceAttributes()[0].value);
      assertEquals(1, Arrays.stream(registrations()).filter(i -> i.getServiceId().equals("h5-dr-g-setup")).count());

      Properties props = load(config);
      assertEquals("g-setup", props.getProperty("serverGuid"));
      // lsppPort takes the value passed as --pscPort.
      assertEquals(String.valueOf(_site.port()), props.getProperty("lsppPort"));
      // Only the file name of --sslKeyStorePath is written, not its folder.
      assertEquals("keys.p12", props.getProperty("keyStoreName"));
      // A value that no option sets, so it comes from the tool's defaults.
      assertEquals("32", props.getProperty("maxConnections"));
      // Properties.load skips lines that start with '#', so the commented-out saStorePath entry
      // only shows up in the raw text.
      assertTrue(Files.readString(config.toPath()).contains("#saStorePath="));
   }

   @Test
   public void cleanupRemovesWhatSetupCreated() throws Exception {
      run(setup("g-cleanup", "su", DIR.newFile()));
      // Cleanup needs only the app address and guid, with no config path or key stores.
      run(cleanup("g-cleanup"));

      // Each of the three objects that setup created is gone.
      assertFalse(store().exists(new ManagedObjectReference("SsoAdminSolutionUser", "h5-dr-g-cleanup", null)));
      assertFalse(relyingParties().contains("https://localhost:8080/dr"));
      assertNull(registration("h5-dr-g-cleanup"));
      // nothing is left to delete, and still the cleanup succeeds
      run(cleanup("g-cleanup"));
   }

   @Test
   public void checkSuTellsWhetherTheSolutionUserMayActAsTheUser() throws Exception {
      // Creates the solution user for the "su" certificate; no test completes a setup with the
      // "other" certificate.
      run(setup("g-check", "su", DIR.newFile()));

      // check reads the boolean result that the checkSU mode would only log.
      assertTrue(check("su"));
      assertFalse(check("other"));
      // the mode itself succeeds either way
      run(checkSu("other"));
   }

   @Test
   public void genConfigMergesTheFileWithTheDefaults() throws Exception {
      File config = DIR.newFile();
      // lsppHost is a key the tool knows, and custom is one it does not.
      Files.writeString(config.toPath(), "lsppHost=psc.example\ncustom=1\n");

      // genConfig needs no PSC options, only the file to merge into.
      run("--genConfig", "--configPath", config.getPath());

      Properties props = load(config);
      // Values already in the file win over defaults, an unknown key survives, and missing keys
      // such as loggerManagerPort get the default 8529.
      assertEquals("psc.example", props.getProperty("lsppHost"));
      assertEquals("1", props.getProperty("custom"));
      assertEquals("8529", props.getProperty("loggerManagerPort"));
      assertTrue(Files.readString(config.toPath()).contains("#appHost="));
   }

   @Test
   public void setLogLevelChangesTheLevelInTheListeningPlugin() throws Exception {
      // A category used only here, so debug is still off before the run, as the assertion checks.
      String category = "h5config.test.category";
      assertFalse(LoggerFactory.getLogger(category).isDebugEnabled());
      // Port 0 lets the OS choose a free port; the chosen port is passed as --drLoggerManagerPort,
      // and the listener closes once the try block ends.
      try (ServerSocket listener = LoggerManager.listen(0)) {
         run("--setLogLevel", "--drLoggerManagerPort", String.valueOf(listener.getLocalPort()), "--logCategory",
               category, "--logLevel", "debug");
         // The level may change only after run returns, so this polls up to 100 times 50 ms (about
         // 5 s) and stops early once debug is on.
         for (int i = 0; i < 100 && !LoggerFactory.getLogger(category).isDebugEnabled(); i++) {
            Thread.sleep(50);
         }
      }
      assertTrue(LoggerFactory.getLogger(category).isDebugEnabled());
   }

   @Test
   public void aBadArgumentGivesTheUsage() throws Exception {
      // The option name appears in the message without its dashes, followed by the usage text that
      // describes --pscHost.
      String message = failure("--setup", "--bogus");
      assertTrue(message, message.startsWith("bogus is not a recognized option\n"));
      assertTrue(message, message.contains("Host name or IP address of a PSC"));
   }

   @Test
   public void optionRules() throws Exception {
      // A trust store path without its password is rejected, even by genConfig, which needs no PSC
      // connection.
      assertTrue(failure("--genConfig", "--configPath", "x", "--trustStorePath", _keys)
            .startsWith("Missing required option(s) [trustStorePass]"));
      assertTrue(failure("--setLogLevel", "--logCategory", "a.b", "--logLevel", "INFO")
            .startsWith("Missing required option(s) [drLoggerManagerPort]"));
      // All required options are present here, so the level check is what fails.
      assertTrue(failure("--setLogLevel", "--drLoggerManagerPort", "1", "--logCategory", "a.b", "--logLevel", "LOUD")
            .startsWith("Invalid log level: LOUD"));
   }

   @Test
   public void thePluginUrlTakesTheDrPluginPortElseTheAppPort() throws Exception {
      // --drPluginPort with no value leaves the plugin URL on the app port 8080; giving it 9090
      // moves only endpoint 0.
      run(append(setup("g-port", "su", DIR.newFile()), "--drPluginPort"));
      assertEquals(8080, registration("h5-dr-g-port").getServiceEndpoints()[0].getUrl().getPort());

      run(append(setup("g-port", "su", DIR.newFile()), "--drPluginPort", "9090"));
      assertEquals(9090, registration("h5-dr-g-port").getServiceEndpoints()[0].getUrl().getPort());
   }

   @Test
   public void setupWithoutCreatingUsesTheSolutionUserOfTheCertificate() throws Exception {
      // Creates the solution user h5-dr-g-owner for the "reuse" certificate.
      run(setup("g-owner", "reuse", DIR.newFile()));
      // With --createSolutionUser false, the setup registers under the existing user for the
      // certificate instead of making h5-dr-g-reuse.
      run(append(setup("g-reuse", "reuse", DIR.newFile()), "--createSolutionUser", "false"));

      assertEquals("h5-dr-g-owner@vsphere.local", registration("h5-dr-g-reuse").getOwnerId());
      assertFalse(store().exists(new ManagedObjectReference("SsoAdminSolutionUser", "h5-dr-g-reuse", null)));
   }

   @Test
   public void aFailedSetupLeavesTheConfigFileAsItWas() throws Exception {
      File config = DIR.newFile();
      // Content that no failed run may change.
      Files.writeString(config.toPath(), "custom=1\n");

      // No solution user exists for the "other" certificate, so the error quotes its DN.
      assertEquals("Solution user for DN 'CN=other,O=test' not found.",
            failure(append(setup("g-failed", "other", config), "--createSolutionUser", "false")));
      String[] wrongPassword = setup("g-failed", "su", config);
      // setup returns a new array, so overwriting the value after --pscPassword affects only this
      // run.
      wrongPassword[Arrays.asList(wrongPassword).indexOf("--pscPassword") + 1] = "wrong";
      // Only the failure itself matters here; its message is not checked.
      failure(wrongPassword);

      // Both failed runs left the file byte for byte as it was and created no registration.
      assertEquals("custom=1\n", Files.readString(config.toPath()));
      assertNull(registration("h5-dr-g-failed"));
   }

   @Test
   public void aTrustStoreWithTheLookupServiceCertificateTrustsItWithoutAThumbprint() throws Exception {
      KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
      // A KeyStore must be loaded before use; null input creates an empty store.
      trust.load(null, null);
      // The same certificate whose thumbprint psc normally passes.
      trust.setCertificateEntry("lookup", Sts.tlsCertificate());
      File file = DIR.newFile();
      try (FileOutputStream out = new FileOutputStream(file)) {
         trust.store(out, PASS.toCharArray());
      }
      List<String> args = new ArrayList<>(Arrays.asList(checkSu("su")));
      int thumbprint = args.indexOf("--pscThumbprint");
      // Removes the option and its value, two entries, so trust has to come from the store alone.
      args.subList(thumbprint, thumbprint + 2).clear(); // the lookup service is trusted by the store alone
      run(append(args.toArray(new String[0]), "--trustStorePath", file.getPath(), "--trustStorePass", PASS));
   }

   @Test
   public void solutionUserKeyStoreErrors() throws Exception {
      // The optional second argument replaces the key store path; 'missing.p12' does not exist.
      assertEquals("Cannot read file 'missing.p12'", failure(checkSu("su", "missing.p12")));
      // The key store is readable but holds no entry under "nope".
      assertEquals("No certificate found for alias: 'nope'", failure(checkSu("nope")));
   }

   /**
    * Connection options shared by every mode, with the mode's own options placed after them. It
    * reads _site, so it is only valid after start.
    */
   private static String[] psc(String... more) {
      List<String> args = new ArrayList<>(Arrays.asList("--pscHost", "localhost", "--pscPort",
            String.valueOf(_site.port()), "--pscThumbprint", Sts.thumbprint(Sts.tlsCertificate()), "--pscUsername",
            StandInServers.DEFAULT_USER, "--pscPassword", StandInServers.DEFAULT_PASSWORD));
      args.addAll(Arrays.asList(more));
      return args.toArray(new String[0]);
   }

   /**
    * One key store serves both the solution-user certificate (alias) and the web server
    * certificate ("web").
    */
   private static String[] setup(String guid, String alias, File config) {
      return psc("--setup", "--suKeyStorePath", _keys, "--suKeyStorePassword", PASS, "--suCertAlias", alias,
            "--appHost", "localhost", "--appPort", "8080", "--serverGuid", guid, "--configPath", config.getPath(),
            "--sslKeyStorePath", _keys, "--sslKeyStorePassword", PASS, "--sslCertAlias", "web",
            "--drPluginUrlPath", "drplugin/plugin.zip");
   }

   private static String[] cleanup(String guid) {
      return psc("--cleanup", "--appHost", "localhost", "--appPort", "8080", "--serverGuid", guid);
   }

   /**
    * Only keys[0] is used; with no extra argument the shared key store is used.
    */
   private static String[] checkSu(String alias, String... keys) {
      return psc("--checkSU", "--suKeyStorePath", keys.length > 0 ? keys[0] : _keys, "--suKeyStorePassword", PASS,
            "--suCertAlias", alias);
   }

   /**
    * Builds a new array and leaves args unchanged.
    */
   private static String[] append(String[] args, String... more) {
      List<String> all = new ArrayList<>(Arrays.asList(args));
      all.addAll(Arrays.asList(more));
      return all.toArray(new String[0]);
   }

   private static void run(String... args) throws Exception {
      // Each run gets its own Engine.
      new Engine().run(args);
   }

   /** The message of the run's failure, as the tool prints it. */
   private static String failure(String... args) {
      try {
         // Any Exception is a failure, and its message is returned as the tool reports it.
         run(args);
      } catch (Exception e) {
         return e.getMessage();
      }
      // fail throws, so the return below is never reached.
      fail("The run succeeded");
      return null;
   }

   /** The result of the solution user check of checkSU, which the mode only logs. */
   private static boolean check(String alias) {
      // A one-element array lets the anonymous subclass hand the context out, since a local
      // variable captured by it must be effectively final.
      RunContext[] context = new RunContext[1];
      // The overridden runCheckSU captures the RunContext that the engine built from the checkSU
      // arguments, then resolves without running the check.
      SyncUtils.getSync(RunContext.executeWith(new Engine() {
         @Override
         public Promise<Void> runCheckSU(RunContext rc) {
            context[0] = rc;
            return Promises.resolve(null);
         }
      }, checkSu(alias)));
      RunContext rc = context[0];
      // Reruns the check's steps directly: thenCombine waits for both the SSO registration and the
      // solution-user config, builds CheckSolutionUserCommand from the two, and getSync blocks for
      // its boolean.
      return SyncUtils.getSync(new GetSsoRegistrationCommand().execute(rc)
            .thenCombine(new LoadSolutionUserConfigCommand().execute(rc), CheckSolutionUserCommand::new)
            .thenCompose(command -> command.execute(rc)));
   }

   private static Store store() {
      return _site.store();
   }

   private static Info[] registrations() {
      return (Info[]) store().get(REGISTRATIONS, "registrations");
   }

   private static Info registration(String id) {
      // Returns null when no registration has the id; the tests use this to show absence.
      return Arrays.stream(registrations()).filter(i -> i.getServiceId().equals(id)).findFirst().orElse(null);
   }

   private static List<String> relyingParties() {
      // A missing property counts as no relying parties, which can happen once cleanup has removed
      // them.
      Object[] parties = (Object[]) store().get(CONFIGURATION, "relyingParty");
      List<String> names = new ArrayList<>();
      for (Object party : parties == null ? new Object[0] : parties) {
         names.add(((RelyingParty) party).getName());
      }
      return names;
   }

   private static Properties load(File file) throws IOException {
      Properties props = new Properties();
      try (FileReader reader = new FileReader(file)) {
         props.load(reader);
      }
      return props;
   }
}
