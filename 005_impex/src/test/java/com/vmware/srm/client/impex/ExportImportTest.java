/*
 * End-to-end tests that run the tool through MainTest.run against server pairs started by
 * StandInServers, one or more per test, all stopped after each test. Each run is fed console
 * answers, command-line options or a generated properties file, and the checks read the exit code
 * and the printed output. Export files are compared through configuration(), which reduces a file
 * to a map from entry type to normalized content, so that exports of the same setup from different
 * pairs compare equal. The round-trip test requires that importing configured-pair.xml and
 * exporting again reproduces it, twice over.
 */
package com.vmware.srm.client.impex;

import static com.vmware.srm.client.impex.MainTest.run;
import static com.vmware.srm.client.impex.MainTest.thumbprint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.srm.client.impex.MainTest.Run;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

import standin.StandInServers;

/**
 * Export and import of a configured site pair. configured-pair.xml is the export of a stand-in
 * pair configured through the H5 jobs: array managers of both sites with an array pair, an HBR
 * group of two VMs, a plan with the group and the VMs' priority, folder, resource pool, network
 * and test network mappings with an IP rule, placeholder datastores and a changed setting.
 */
public class ExportImportTest {

    /**
     * The one login used for both sites in every run and for the array managers.
     */
    private static final String USER = StandInServers.DEFAULT_USER;
    private static final String PASSWORD = StandInServers.DEFAULT_PASSWORD;
    /**
     * Captures each entry's Type attribute and its body. DOTALL lets the body span lines, and the
     * lazy match stops at the first closing tag, so entries are assumed not to nest.
     */
    private static final Pattern ENTRY = Pattern.compile("<entry Type=\"(\\w+)\">(.*?)</entry>", Pattern.DOTALL);
    /**
     * Matches a pg_ id followed directly by its name element, which only works after the
     * whitespace between tags has been removed.
     */
    private static final Pattern GROUP = Pattern.compile("<id>(pg_[^<]+)</id><name>([^<]+)</name>");

    private final List<StandInServers> _pairs = new ArrayList<>();

    @After
    public void stop() {
        // Stops every pair the test started, including pairs started before an assertion failed.
        _pairs.forEach(StandInServers::stop);
    }

    /** A fresh pair; answers site A's lookup service port. */
    private String freshPair() throws IOException {
        StandInServers pair = StandInServers.start(0, 0, USER, PASSWORD);
        // Recorded before any use, so stop() tears the pair down even if the test fails later.
        _pairs.add(pair);
        return String.valueOf(pair.siteA().port());
    }

    private static Path fixture() throws URISyntaxException {
        // Paths.get on the resource URI needs the fixture to be a plain file on the test
        // classpath, not an entry inside a jar.
        return Paths.get(ExportImportTest.class.getResource("/configured-pair.xml").toURI());
    }

    private static List<String> login(String port) {
        // Consumed in order, so the list must follow exactly the sequence of login questions an
        // interactive run asks for the lookup service and both sites.
        return List.of("localhost", port, "y", "n", "n", USER, PASSWORD, "n", "n", USER, PASSWORD);
    }

    private static Path properties(Path dir, String port, String... more)
            throws IOException, GeneralSecurityException {
        // Lines common to every file-driven run: the lookup service with its thumbprint, the local
        // site name and the user credentials of both sites. Callers append further lines through
        // more.
        List<String> lines = new ArrayList<>(List.of("lookup.service.address=localhost", "port=" + port,
                "lookup.service.thumbprint=" + thumbprint(),
                "local.srm.name=Site-A", "local.auth.credentials.vc.username=" + USER,
                "local.auth.credentials.vc.password=" + PASSWORD, "remote.auth.credentials.vc.username=" + USER,
                "remote.auth.credentials.vc.password=" + PASSWORD));
        lines.addAll(List.of(more));
        // Files.write replaces an existing impex.properties, so a second call in the same
        // directory overwrites the first file.
        return Files.write(dir.resolve("impex.properties"), lines);
    }

    private static String[] arrayManagers(String amBPassword, boolean continueOnError) {
        // Answers for both array managers of the fixture. Only AM-B's password varies, so a wrong
        // one makes just AM-B fail, and continueOnError decides whether the import goes on after
        // that.
        return new String[] {"array.manager.1.name=AM-A", "array.manager.1.skip=false",
            "array.manager.1.username=" + USER, "array.manager.1.password=" + PASSWORD,
            "array.manager.2.name=AM-B", "array.manager.2.skip=false",
            "array.manager.2.username=" + USER, "array.manager.2.password=" + amBPassword,
            "continue.after.array.manager.errors=" + continueOnError};
    }

    /** The one export file the run wrote into the directory. */
    private static Path exported(Run run, Path dir) throws IOException {
        // Passing run.output as the message prints the tool's whole output when an assertion
        // fails.
        assertEquals(run.output, IoConstants.EXIT_CODE_SUCCESS, run.exitCode);
        assertTrue(run.output, run.output.contains(IoConstants.EXPORT_ENDED));
        try (Stream<Path> files = Files.list(dir)) {
            // Only srm-config- files count, so impex.properties in the same directory does not
            // disturb the single-file check; that is why each export in the round trip writes into
            // its own new subdirectory.
            List<Path> xml = files.filter(f -> f.getFileName().toString().startsWith("srm-config-"))
                    .collect(Collectors.toList());
            assertEquals(1, xml.size());
            return xml.get(0);
        }
    }

    /**
     * The configuration of an export file by entry type: without the summary and the layout, and
     * protection groups named instead of given by the id of the group object, and the ids that the
     * stand-in numbers as it creates objects (placeholder VMs) left out.
     */
    static Map<String, String> configuration(Path file) throws IOException {
        // Removing whitespace between tags lets formatted and unformatted exports compare equal.
        // Placeholder VM ids ending in _vm-1 and three more digits are masked, so x_vm-1042<
        // becomes x_vm-created<.
        String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><")
                .replaceAll("_vm-1\\d{3}<", "_vm-created<");
        Matcher group = GROUP.matcher(xml);
        // Each group id is replaced everywhere by "group " and its name, so
        // <id>pg_7</id><name>g1</name> turns every pg_7 into group g1, and references from plans
        // then match across pairs.
        while (group.find()) {
            xml = xml.replace(group.group(1), "group " + group.group(2));
        }
        // A later entry of the same type replaces an earlier one; the TreeMap keeps types sorted,
        // which makes assertion messages easier to compare.
        Map<String, String> entries = new TreeMap<>();
        Matcher entry = ENTRY.matcher(xml);
        while (entry.find()) {
            entries.put(entry.group(1), entry.group(2));
        }
        return entries;
    }

    @Test
    public void importedConfigurationExportsTheSame() throws Exception {
        Path dir = Files.createTempDirectory("impex");
        Map<String, String> configured = configuration(fixture());

        // interactive import into a fresh pair: both array managers, then the stages
        String first = freshPair();
        List<String> answers = new ArrayList<>(login(first));
        // One y followed by user and password for each array manager, in the fixture's order,
        // after the login answers.
        answers.addAll(List.of("y", USER, PASSWORD, "y", USER, PASSWORD));
        Run imported = run(dir, answers, "--importInteractive", "--path", fixture().toString(), "--delay", "200");
        assertEquals(imported.output, IoConstants.EXIT_CODE_SUCCESS, imported.exitCode);
        assertTrue(imported.output, imported.output.contains("Local site name: Site-A"));
        assertTrue(imported.output, imported.output.contains("Array manager 'AM-B' created successfully."));
        assertTrue(imported.output, imported.output.contains(IoConstants.AM_ADD_PAIRS_DISC_DEVICES_DONE));

        // export with every answer on the command line
        Path firstExport = Files.createDirectory(dir.resolve("first"));
        Path file = exported(run(dir, List.of(), "--export", "--lspp", "localhost", "--port", first,
                "--thumbprint", thumbprint(),
                "--localSrmName", "Site-A", "--localAuthCredsUsername", USER, "--localAuthCredsPass", PASSWORD,
                "--remoteAuthCredsUsername", USER, "--remoteAuthCredsPass", PASSWORD, "--exportPath",
                firstExport.toString()), firstExport);
        // The freshly imported pair must export exactly what the fixture holds once both files are
        // normalized.
        assertEquals(configured, configuration(file));

        // import from a properties file into another fresh pair, export interactively
        String second = freshPair();
        // This import starts from the first export rather than the fixture, so a loss in either
        // direction shows in the final comparison.
        Run again = run(dir, List.of(), "--importProperties", properties(dir, second, arrayManagers(PASSWORD, false))
                .toString(), "--path", file.toString(), "--delay", "200");
        assertEquals(again.output, IoConstants.EXIT_CODE_SUCCESS, again.exitCode);
        Path secondExport = Files.createDirectory(dir.resolve("second"));
        // --format makes the second export indented, which configuration() must still reduce to
        // the same map.
        Path fileAgain = exported(run(dir, login(second), "--exportInteractive", "--format", "--exportPath",
                secondExport.toString()), secondExport);
        assertEquals(configured, configuration(fileAgain));
    }

    @Test
    public void exportFromPropertiesFile() throws Exception {
        Path dir = Files.createTempDirectory("impex");
        Run run = run(dir, List.of(), "--exportProperties", properties(dir, freshPair()).toString(),
                "--exportPath", dir.toString());
        Map<String, String> configuration = configuration(exported(run, dir));
        // An unconfigured pair still exports every entry type the fixture has.
        assertEquals(configuration(fixture()).keySet(), configuration.keySet());
        assertTrue(configuration.get("Inventory"), configuration.get("Inventory").contains("<name>vm-a1</name>"));
        // A fresh pair has no array managers, so that entry is just an empty Attributes element.
        assertTrue(configuration.get("ArrayManagers"), configuration.get("ArrayManagers").equals("<Attributes/>"));
    }

    @Test
    public void failedArrayManagerStopsOrIsPassedOver() throws Exception {
        Path dir = Files.createTempDirectory("impex");
        // AM-B's array refuses the wrong password; the answers say to stop
        Run stopped = run(dir, List.of(), "--importProperties", properties(dir, freshPair(),
                arrayManagers("wrong", false)).toString(), "--path", fixture().toString());
        // Stopping after AM-B fails must end with the import exit code, with AM-A already created.
        assertEquals(stopped.output, IoConstants.EXIT_CODE_IMPORT, stopped.exitCode);
        assertTrue(stopped.output, stopped.output.contains("Array manager 'AM-A' created successfully."));
        assertTrue(stopped.output, stopped.output.contains("Could not create array manager 'AM-B'."));
        assertTrue(stopped.output, stopped.output.contains(IoConstants.AM_CREATE_ALL_ERROR));

        // ... or to go on, without the array pairs of the missing manager
        Run passed = run(dir, List.of(), "--importProperties", properties(dir, freshPair(),
                arrayManagers("wrong", true)).toString(), "--path", fixture().toString(), "--delay", "200");
        assertEquals(passed.output, IoConstants.EXIT_CODE_SUCCESS, passed.exitCode);
        // Going on after AM-B fails must not print the message that ends the whole import, and the
        // run must still reach its end.
        assertFalse(passed.output, passed.output.contains(IoConstants.AM_CREATE_ALL_ERROR));
        assertTrue(passed.output, passed.output.contains(IoConstants.IMPORT_ENDED));
    }

    @Test
    public void calloutWithoutPositionIsReportedAndThePlanImported() throws Exception {
        Path dir = Files.createTempDirectory("impex");
        // String.replace inserts a callout without a position after every occurrence of this
        // element in the fixture.
        String local = "<recoverySiteLocal>false</recoverySiteLocal>";
        Path file = Files.write(dir.resolve("callout.xml"), new String(Files.readAllBytes(fixture()),
                StandardCharsets.UTF_8).replace(local, local + "<callouts><CalloutSpec/></callouts>")
                .getBytes(StandardCharsets.UTF_8));
        Run run = run(dir, List.of(), "--importProperties", properties(dir, freshPair(),
                arrayManagers(PASSWORD, false)).toString(), "--path", file.toString(), "--delay", "200");
        assertEquals(run.output, IoConstants.EXIT_CODE_SUCCESS, run.exitCode);
        // The callout problem is printed, yet the run still succeeds and the plan is imported.
        assertTrue(run.output, run.output.contains("Unknown callout position 'null' in recovery plan 'plan-1'."));
    }

    @Test
    public void fileWithoutConfigurationIsRefused() throws Exception {
        Path dir = Files.createTempDirectory("impex");
        // A wrapper with an empty data element, which the import must refuse with the import exit
        // code and a message.
        Path empty = Files.write(dir.resolve("empty.xml"), List.of("<configurablesWrapper><data/></configurablesWrapper>"));
        Run run = run(dir, List.of(), "--importProperties", properties(dir, freshPair()).toString(),
                "--path", empty.toString());
        assertEquals(run.output, IoConstants.EXIT_CODE_IMPORT, run.exitCode);
        assertTrue(run.output, run.output.contains("The import file holds no configuration."));
    }
}
