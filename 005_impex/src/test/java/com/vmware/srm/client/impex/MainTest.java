/*
 * Runs the impex tool's Main in a separate JVM for each case, against the sites that
 * StandInServers starts once for the whole class. Each run types the given lines on the tool's
 * standard input and collects its merged output in out.txt under the shared temp directory. Each
 * test then checks the tool's exit code constant and fragments of what it printed. Every run
 * overwrites the same out.txt, so runs must happen one after another, as JUnit does by default.
 */
package com.vmware.srm.client.impex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServers;
import standin.Sts;

/**
 * The tool's jobs as its user runs them: Main in its own process (it ends with System.exit)
 * against stand-in sites started here, answers on the command line, typed at the prompts or in a
 * properties file.
 */
public class MainTest {

    /**
     * These credentials are accepted by the servers started in start(), so any run that passes
     * them as-is can log in.
     */
    private static final String USER = StandInServers.DEFAULT_USER;
    private static final String PASSWORD = StandInServers.DEFAULT_PASSWORD;

    /**
     * Shared by every test and started before any of them; its site A port is read through port().
     */
    private static StandInServers _servers;
    /**
     * Each child process runs in this directory, so relative paths such as missing.xml or
     * missing.p12 resolve inside it. It also holds out.txt and the properties and JSON files the
     * tests write.
     */
    private static Path _dir;

    @BeforeClass
    public static void start() throws Exception {
        // port() asks site A for the port it actually got, so no test hardcodes a port number.
        _servers = StandInServers.start(0, 0, USER, PASSWORD);
        _dir = Files.createTempDirectory("impex");
    }

    @AfterClass
    public static void stop() {
        _servers.stop();
    }

    /**
     * The output string is also passed as the message of every assertion, so a failure shows
     * everything the tool printed.
     */
    static final class Run {
        final int exitCode;
        final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /** Runs the tool with the arguments, typing the input lines at its prompts. */
    static Run run(Path dir, List<String> input, String... args) throws IOException, InterruptedException {
        // Reuses this JVM's java binary and class path so the child loads the same Main and
        // libraries. The add-opens and add-exports flags grant reflective access to the named JDK
        // packages; without them the module system denies that access.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dlog4j2.configurationFile=log4j2-impex.xml",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "--add-exports", "java.base/sun.net.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        // Every run writes to the same file name, so each run replaces the previous run's output.
        File out = dir.resolve("out.txt").toFile();
        // Merging stderr into stdout lets one string hold both streams. The working directory
        // makes relative paths resolve inside dir.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(out).start();
        // The lines are joined with newlines and one more newline is added. For example,
        // ("localhost", "443", "n") becomes "localhost\n443\nn\n". An empty list still sends a
        // single "\n".
        process.getOutputStream().write(String.join("\n", input).concat("\n").getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the tool end of input once the typed lines run out;
        // declinedThumbprintAndEndedInput relies on this. Otherwise a prompt would wait until the
        // 120-second limit.
        process.getOutputStream().close();
        // waitFor returns false if the tool is still running after 120 seconds, which fails the
        // test here.
        assertTrue("the tool ended", process.waitFor(120, TimeUnit.SECONDS));
        // exitValue is only valid once the process has ended, which the assertion above
        // guarantees.
        return new Run(process.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    static String port() {
        return String.valueOf(_servers.siteA().port());
    }

    /** The SHA-1 thumbprint of the certificate the stand-in sites present. */
    static String thumbprint() throws GeneralSecurityException {
        // Formats the SHA-1 digest as upper-case hex byte pairs joined by colons. That is 20
        // bytes, giving 40 digits plus 19 colons, 59 characters in all. It must match the tool's
        // printed thumbprint text exactly, because the tests compare with contains and pass the
        // value back through --thumbprint.
        return HexFormat.ofDelimiter(":").withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-1").digest(Sts.tlsCertificate().getEncoded()));
    }

    @Test
    public void badArgumentsExitWithHelp() throws Exception {
        // Both interactive modes at once is an argument error. The help text printed with it
        // mentions --exportPath.
        Run both = run(_dir, List.of(), "--exportInteractive", "--importInteractive", "--path", "x.xml");
        assertEquals(both.output, IoConstants.EXIT_CODE_ARGS, both.exitCode);
        assertTrue(both.output, both.output.contains("cannot be used together"));
        assertTrue(both.output, both.output.contains("--exportPath"));

        // the VM settings import needs at least one attempt and a delay
        Run noRetries = run(_dir, List.of(), "--importInteractive", "--path", "x.xml", "--retries", "0");
        assertEquals(noRetries.output, IoConstants.EXIT_CODE_ARGS, noRetries.exitCode);
        assertTrue(noRetries.output, noRetries.output.contains("A positive integer value is required."));

        // --format given with --importInteractive also ends with the argument exit code; only the
        // code is checked.
        Run exportOnly = run(_dir, List.of(), "--importInteractive", "--path", "x.xml", "--format");
        assertEquals(exportOnly.output, IoConstants.EXIT_CODE_ARGS, exportOnly.exitCode);
    }

    @Test
    public void missingImportFile() throws Exception {
        // missing.xml does not exist in _dir, so reading the import file fails before any
        // connection is made.
        Run run = run(_dir, List.of(), "--importInteractive", "--path", "missing.xml");
        assertEquals(run.output, IoConstants.EXIT_CODE_IMPORT_FILE, run.exitCode);
        assertTrue(run.output, run.output.contains("Unable to read import file: missing.xml"));
    }

    @Test
    public void badPropertiesFile() throws Exception {
        // The same file is rewritten three times; Files.write replaces its whole content each
        // time.
        Path properties = _dir.resolve("bad.properties");
        // "port=" has an empty value, which fails the number check during properties parsing.
        Files.write(properties, List.of("lookup.service.address=localhost", "port=",
                "local.srm.name=Site-A", "local.auth.credentials.vc.username=" + USER,
                "local.auth.credentials.vc.password=" + PASSWORD));
        Run emptyPort = run(_dir, List.of(), "--exportProperties", properties.toString());
        assertEquals(emptyPort.output, IoConstants.EXIT_CODE_PROPERTIES, emptyPort.exitCode);
        assertTrue(emptyPort.output, emptyPort.output.contains("Property 'port' is not a number."));

        // Adds an array.manager.1 entry with a name but no skip key. The tool rejects it, naming
        // the prefix.
        Files.write(properties, List.of("lookup.service.address=localhost", "port=" + port(),
                "local.srm.name=Site-A", "local.auth.credentials.vc.username=" + USER,
                "local.auth.credentials.vc.password=" + PASSWORD, "array.manager.1.name=am"));
        Run noSkip = run(_dir, List.of(), "--exportProperties", properties.toString());
        assertEquals(noSkip.output, IoConstants.EXIT_CODE_PROPERTIES, noSkip.exitCode);
        assertTrue(noSkip.output, noSkip.output.contains("Array manager skip for: array.manager.1."));

        // without lookup.service.thumbprint the lookup service's certificate is not trusted
        Files.write(properties, List.of("lookup.service.address=localhost", "port=" + port(),
                "local.srm.name=Site-A", "local.auth.credentials.vc.username=" + USER,
                "local.auth.credentials.vc.password=" + PASSWORD));
        // This file is otherwise valid, so the run passes properties parsing and stops at topology
        // creation, printing the certificate thumbprint it was not told to trust.
        Run noThumbprint = run(_dir, List.of(), "--exportProperties", properties.toString());
        assertEquals(noThumbprint.output, IoConstants.EXIT_CODE_CREATE_TOPOLOGY, noThumbprint.exitCode);
        assertTrue(noThumbprint.output, noThumbprint.output.contains("Thumbprint : " + thumbprint()));
    }

    @Test
    public void failedLoginEndsTheRun() throws Exception {
        // a wrong password is asked again, and the command line has no second answer
        Run run = run(_dir, List.of(), "--export", "--lspp", "localhost", "--port", port(),
                "--thumbprint", thumbprint(),
                "--localSrmName", "Site-A", "--localAuthCredsUsername", USER, "--localAuthCredsPass", "wrong",
                "--remoteAuthCredsUsername", USER, "--remoteAuthCredsPass", PASSWORD);
        assertEquals(run.output, IoConstants.EXIT_CODE_CREATE_TOPOLOGY, run.exitCode);
        assertTrue(run.output, run.output.contains("Invalid credentials."));
        assertTrue(run.output, run.output.contains("Local credentials have already been requested."));

        // the same with a service account file of a wrong password
        Path account = Files.write(_dir.resolve("sa-wrong.json"),
                List.of("{\"user\": \"" + USER + "\", \"pass\": \"wrong\"}"));
        Run serviceAccount = run(_dir, List.of(), "--export", "--lspp", "localhost", "--port", port(),
                "--thumbprint", thumbprint(),
                "--localSrmName", "Site-A", "--localAuthUseSA", "--localAuthSAPath", account.toString(),
                "--remoteAuthCredsUsername", USER, "--remoteAuthCredsPass", PASSWORD);
        // Only the exit code is checked for the service account case.
        assertEquals(serviceAccount.output, IoConstants.EXIT_CODE_CREATE_TOPOLOGY, serviceAccount.exitCode);
    }

    @Test
    public void untrustedLookupServiceStopsWithItsThumbprint() throws Exception {
        // No --thumbprint is given, so the lookup service's certificate is refused and its
        // thumbprint printed.
        Run run = run(_dir, List.of(), "--export", "--lspp", "localhost", "--port", port(),
                "--localSrmName", "Site-A", "--localAuthCredsUsername", USER, "--localAuthCredsPass", PASSWORD,
                "--remoteAuthCredsUsername", USER, "--remoteAuthCredsPass", PASSWORD);
        assertEquals(run.output, IoConstants.EXIT_CODE_CREATE_TOPOLOGY, run.exitCode);
        assertTrue(run.output, run.output.contains("Cannot connect to localhost over SSL. Thumbprint : "
                + thumbprint()));
    }

    @Test
    public void declinedThumbprintAndEndedInput() throws Exception {
        // Answers the address and port prompts, then declines the thumbprint with "n".
        Run declined = run(_dir, List.of("localhost", port(), "n"), "--exportInteractive");
        assertEquals(declined.output, IoConstants.EXIT_CODE_CREATE_TOPOLOGY, declined.exitCode);
        assertTrue(declined.output, declined.output.contains("Accept thumbprint? (y/n):"));

        // the input ends at the thumbprint question: the tool ends instead of waiting
        Run ended = run(_dir, List.of("localhost", port()), "--exportInteractive");
        // Running out of input at a prompt gives EXIT_CODE_INTERRUPTED, not the topology code.
        assertEquals(ended.output, IoConstants.EXIT_CODE_INTERRUPTED, ended.exitCode);
    }

    @Test
    public void repromptsForAPortOutOfRange() throws Exception {
        // "99999999999" is beyond the int range and 70000 is above the highest port, 65535.
        // Reaching the thumbprint prompt shows both were refused and the third answer was taken,
        // since the lines are read in order.
        Run run = run(_dir, List.of("localhost", "99999999999", "70000", port(), "n"), "--exportInteractive");
        assertEquals(run.output, IoConstants.EXIT_CODE_CREATE_TOPOLOGY, run.exitCode);
        assertTrue(run.output, run.output.contains("Accept thumbprint? (y/n):"));
    }

    @Test
    public void serviceAccountFileAndKeystoreLogins() throws Exception {
        Path account = Files.write(_dir.resolve("sa.json"),
                List.of("{\"user\": \"" + USER + "\", \"pass\": \"" + PASSWORD + "\"}"));
        // A fresh directory, so the single file counted below can only come from this export.
        Path exportDir = Files.createDirectories(_dir.resolve("sa"));
        Run serviceAccount = run(_dir, List.of(), "--export", "--lspp", "localhost", "--port", port(),
                "--thumbprint", thumbprint(),
                "--localSrmName", "Site-A", "--localAuthUseSA", "--localAuthSAPath", account.toString(),
                "--remoteAuthUseSA", "--remoteAuthSAPath", account.toString(), "--exportPath", exportDir.toString());
        assertEquals(serviceAccount.output, IoConstants.EXIT_CODE_SUCCESS, serviceAccount.exitCode);
        // A successful export with service accounts on both sides writes exactly one file into the
        // export directory.
        assertEquals(1, exportDir.toFile().list().length);

        // missing.p12 does not exist, so reading the keystore fails before the passwords and
        // aliases are used.
        Run keystore = run(_dir, List.of(), "--export", "--lspp", "localhost", "--port", port(),
                "--thumbprint", thumbprint(),
                "--localSrmName", "Site-A", "--localAuthUseKeystore", "--localAuthKsPath", "missing.p12",
                "--localAuthKsPass", "p", "--localAuthKsCertAlias", "c", "--localAuthKsKeyAlias", "k",
                "--localAuthKsKeyPass", "p", "--remoteAuthCredsUsername", USER, "--remoteAuthCredsPass", PASSWORD);
        assertEquals(keystore.output, IoConstants.EXIT_CODE_CREATE_TOPOLOGY, keystore.exitCode);
        assertTrue(keystore.output, keystore.output.contains("Unable to read keystore missing.p12"));
    }

    @Test
    public void unknownSrmName() throws Exception {
        // Login succeeds, but no site is named Site-X, so the run fails at pair selection with its
        // own exit code.
        Run run = run(_dir, List.of(), "--export", "--lspp", "localhost", "--port", port(),
                "--thumbprint", thumbprint(),
                "--localSrmName", "Site-X", "--localAuthCredsUsername", USER, "--localAuthCredsPass", PASSWORD,
                "--remoteAuthCredsUsername", USER, "--remoteAuthCredsPass", PASSWORD);
        assertEquals(run.output, IoConstants.EXIT_CODE_SELECT_PAIR_SRM, run.exitCode);
        assertTrue(run.output, run.output.contains("No SRM server named 'Site-X' is found."));
    }
}
