/*
 * Runs the solution user tool's Main in its own JVM against site A and captures stdout, stderr and
 * the exit code separately. start() makes a key store with two key pairs, "su" and "other", and
 * computes the thumbprint the tool must be given to trust the lookup service. The tests then read
 * site A's object store to check which solution user was created and which certificate it holds.
 * All tests share one site, so each test that creates a user uses its own principal name.
 */
package com.vmware.srm.client.solutionusertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Site;
import standin.StandInServers;
import standin.Sts;

/**
 * The tool run as its users run it (its Main in a JVM of its own) against stand-in site A, with a
 * key store made for the run (aliases "su" and "other").
 */
public class SolutionUserToolTest {

   /**
    * The same password protects the key store when keytool writes it and when certificate() reads
    * it back.
    */
   private static final String PASS = "secret1";

   @ClassRule
   public static final TemporaryFolder DIR = new TemporaryFolder();

   private static StandInServers _servers;
   private static Site _site;
   private static String _keys;
   /**
    * Upper-case, colon-separated SHA-1 of the TLS certificate, 59 characters, in the same form the
    * tool prints after "Thumbprint : ".
    */
   private static String _thumbprint;

   /** What the tool printed and its exit code. */
   private static final class Run {
      String out;
      String err;
      int exitCode;
   }

   @BeforeClass
   public static void start() throws Exception {
      _servers = StandInServers.start(0, 0, StandInServers.DEFAULT_USER, StandInServers.DEFAULT_PASSWORD);
      _site = _servers.siteA();
      _keys = new File(DIR.getRoot(), "keys.p12").getPath();
      // Each keytool call adds one self-signed key pair to the same file; the first call creates
      // the file. A non-zero exit stops the setup.
      for (String alias : new String[] {"su", "other"}) {
         Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
               "-alias", alias, "-dname", "CN=" + alias + ",O=test", "-keyalg", "RSA", "-keystore", _keys,
               "-storepass", PASS).inheritIO().start();
         assertEquals(0, keytool.waitFor());
      }
      _thumbprint = HexFormat.ofDelimiter(":").withUpperCase()
            .formatHex(MessageDigest.getInstance("SHA-1").digest(Sts.tlsCertificate().getEncoded()));
   }

   @AfterClass
   public static void stop() {
      _servers.stop();
   }

   @Test
   public void anUntrustedLookupServiceGivesItsThumbprint() throws Exception {
      // No --thumbprint, so the tool refuses the TLS certificate and reports its thumbprint on
      // stderr.
      Run run = tool("su", "--ssoPassword", StandInServers.DEFAULT_PASSWORD);

      assertEquals(1, run.exitCode);
      assertTrue(run.err, run.err.contains("Cannot connect to localhost over SSL. Thumbprint : " + _thumbprint));
   }

   @Test
   public void theToolCreatesTheSolutionUserWithTheActAsUserRole() throws Exception {
      Run run = tool("su", "--thumbprint", _thumbprint, "--ssoPassword", StandInServers.DEFAULT_PASSWORD);

      assertEquals(run.out + run.err, 0, run.exitCode);
      // With no --ssoPrincipal the user is created under this name.
      ManagedObjectReference user = solutionUser("com.vmware.dr.h5client.service");
      assertEquals(true, _site.store().get(user, "actAsUser"));
      // The stored certificate is the Base64 of the DER encoding of the "su" certificate, as
      // certificate() computes it.
      assertEquals(certificate("su"), _site.store().get(user, "certificate"));
      assertEquals("DRaaS H5 UI", _site.store().get(user, "description"));
   }

   @Test
   public void aMissingOptionGivesTheUsage() throws Exception {
      // Only host is given, so the usage, listing the missing options, goes to stdout.
      Run run = run("--host", "localhost");

      assertEquals(1, run.exitCode);
      assertTrue(run.out, run.out.startsWith("Missing required option(s) [certAlias, keyStorePassword"));
      assertTrue(run.out, run.out.contains("Host name or IP address of a SSO server"));
   }

   @Test
   public void aWrongCertificateAliasStopsTheTool() throws Exception {
      // "nope" is not an alias in the key store.
      Run run = tool("nope", "--thumbprint", _thumbprint, "--ssoPassword", StandInServers.DEFAULT_PASSWORD);

      assertEquals(1, run.exitCode);
      assertTrue(run.err, run.err.contains("IllegalArgumentException: No certificate found for alias 'nope'"));
   }

   @Test
   public void theSsoPrincipalNamesTheUserAndAnExistingUserStays() throws Exception {
      // The first run creates dr-kept with the "su" certificate. The second run, with the same
      // principal and the "other" certificate, exits with 1, and the check below shows the stored
      // certificate is still the first one.
      assertEquals(0, tool("su", "--thumbprint", _thumbprint, "--ssoPassword", StandInServers.DEFAULT_PASSWORD,
            "--ssoPrincipal", "dr-kept").exitCode);
      assertEquals(1, tool("other", "--thumbprint", _thumbprint, "--ssoPassword", StandInServers.DEFAULT_PASSWORD,
            "--ssoPrincipal", "dr-kept").exitCode);

      assertEquals(certificate("su"), _site.store().get(solutionUser("dr-kept"), "certificate"));
   }

   @Test
   public void aWrongSsoPasswordCreatesNoUser() throws Exception {
      // A wrong SSO password fails the run, and the check below shows the dr-none user was not
      // created.
      Run run = tool("su", "--thumbprint", _thumbprint, "--ssoPassword", "wrong", "--ssoPrincipal", "dr-none");

      assertEquals(1, run.exitCode);
      assertFalse(_site.store().exists(solutionUser("dr-none")));
   }

   private static ManagedObjectReference solutionUser(String name) {
      // Builds the reference used as the key for a solution user of that name when reading site
      // A's store.
      return new ManagedObjectReference("SsoAdminSolutionUser", name, null);
   }

   private static String certificate(String alias) throws Exception {
      // keytool and KeyStore.getDefaultType both use the JDK's default type, so the store that
      // keytool wrote loads here.
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = new FileInputStream(_keys)) {
         store.load(in, PASS.toCharArray());
      }
      return Base64.getEncoder().encodeToString(store.getCertificate(alias).getEncoded());
   }

   /** Runs the tool on site A with the certificate of the alias and the SSO user. */
   private static Run tool(String alias, String... more) throws Exception {
      // Connection, key store and SSO user options common to every run; the caller's extra options
      // are appended after them.
      List<String> args = new ArrayList<>(Arrays.asList("--host", "localhost", "--port",
            String.valueOf(_site.port()), "--keyStorePath", _keys, "--keyStorePassword", PASS, "--certAlias", alias,
            "--ssoUsername", StandInServers.DEFAULT_USER));
      args.addAll(Arrays.asList(more));
      return run(args.toArray(new String[0]));
   }

   private static Run run(String... args) throws Exception {
      List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
            "--add-exports", "java.base/sun.net.util=ALL-UNNAMED",
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
      command.addAll(Arrays.asList(args));
      File out = DIR.newFile();
      File err = DIR.newFile();
      // stdout and stderr go to separate fresh files, so tests can check the usage text and the
      // error text apart.
      Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
      Run run = new Run();
      run.exitCode = process.waitFor();
      // These strings are decoded with the platform's default charset.
      run.out = new String(Files.readAllBytes(out.toPath()));
      run.err = new String(Files.readAllBytes(err.toPath()));
      return run;
   }
}
