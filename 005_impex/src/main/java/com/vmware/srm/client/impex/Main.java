/*
 * Runs the import/export tool from the command line. It parses arguments, sets up user interaction
 * from a properties file or the console, and for an import reads and unmarshals the XML file
 * before connecting anywhere. It then builds an asynchronous chain of stages: topology,
 * server-pair selection, data wrapper, then import or export, run inside a logging context.
 * Meanwhile the main thread blocks on the shared waiter. Each stage's failure handler and the
 * final success handlers call waiter.complete with an exit code and message, which main prints
 * before exiting with that code.
 */
package com.vmware.srm.client.impex;

import static com.vmware.srm.client.impex.IoConstants.*;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.ThreadContext;
import com.vmware.dr.ui.tools.utilities.threadcontexthelpers.LogContextSetter;
import com.vmware.srm.client.impex.configurables.basicInfo.Summary;
import com.vmware.srm.client.impex.tool.ConfigurablesWrapper;
import com.vmware.srm.client.impex.tool.JaxbContextLoader;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.impex.tool.XmlExportEngine;
import com.vmware.srm.client.impex.tool.XmlImporter;
import com.vmware.srm.client.impex.tool.io.IOHelper;
import com.vmware.srm.client.impex.tool.io.InputWaiterRequester;
import com.vmware.srm.client.impex.tool.io.InputWaiterRequester.ExitStatus;
import com.vmware.srm.client.impex.tool.io.args.Arguments;
import com.vmware.srm.client.impex.tool.io.args.ArgumentsParser;
import com.vmware.srm.client.impex.tool.io.data.UserInputProperties;
import com.vmware.srm.client.impex.workflow.SrmTopologyCreator;
import com.vmware.srm.client.impex.workflow.TopologyCreator;
import com.vmware.srm.client.impex.workflow.UserInteractor;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.impl.core.TopologyImpl;
import com.vmware.vim.sso.client.exception.PasswordExpiredException;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import lombok.val;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, and the two mutable fields are set in main before the asynchronous chain
 * that uses them starts.
 */
public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * This field is assigned first thing in main and backs all console output, including output
     * from callbacks on other threads.
     */
    private static IOHelper ioHelper;
    /**
     * Callbacks deliver the final exit code and message through this waiter, and main blocks on
     * it.
     */
    private static InputWaiterRequester waiter;

    public static void main(String[] args) throws IOException {
        // This runs before anything else, so the version line comes first in the log.
        logVersionAndBuildNumber();

        ioHelper = UserInteractor.getIoHelper();
        ioHelper.writeln(IoConstants.COPYRIGHT);

        // parseArguments exits the process on failure, so arguments is non-null from here on.
        val arguments = parseArguments(args);

        initialize(arguments);
        // A bad import file fails here with EXIT_CODE_IMPORT_FILE, before any connection is
        // attempted. For an export this returns null.
        val importConfigurables = readImportFile(arguments);

        // The waiter must be assigned before the task runs, because every completion path calls
        // waiter.complete.
        waiter = UserInteractor.getInputWaiter();

        // Each stage gets its own onError that maps a failure to that stage's exit code, and an
        // outer handler maps any other failure to EXIT_CODE_TASK_FAILED. The nested thenCompose
        // calls keep topology in scope for createSrmWrapper. For example, a failure in
        // selectPairSetup reports code 4, unless it wraps an expired password, in which case it
        // reports code 12.
        Callable<Promise<Void>> impexTask = () -> createTopology()
            .onError(e -> checkForPasswordExpiredAndComplete(e, EXIT_CODE_CREATE_TOPOLOGY))
            .thenCompose(topology -> selectPairSetup(arguments.doImport(), topology)
                .onError(e -> checkForPasswordExpiredAndComplete(e, EXIT_CODE_SELECT_PAIR_SRM))
                .thenCompose(pairSetup -> createSrmWrapper(topology, pairSetup)
                    .onError(e -> completeWithError(EXIT_CODE_COLLECT_DATA, e.getMessage()))
                    .thenCompose(srmServersDataWrapper -> {
                        // Both branches complete the waiter themselves, on success and on failure.
                        if (arguments.doImport()) {
                            return doImport(
                                srmServersDataWrapper,
                                importConfigurables,
                                arguments.getSrmRetriesDelay(),
                                arguments.getSrmRetriesCount(),
                                arguments.allowOverrideProtectionSettings());
                        } else {
                            return doExport(
                                srmServersDataWrapper,
                                arguments.formatted(),
                                arguments.getExportPath());
                        }
            }))
                .onError(e -> completeWithError(EXIT_CODE_TASK_FAILED, e.getMessage())));

        try {
            // The task is run with an applier that sets the operationID key to a fixed value. If
            // this setup throws, the waiter is still completed, so the wait below has a result to
            // return.
            ThreadContext.setupContext(impexTask, LogContextSetter.createApplier(
                IoConstants.DIAGNOSTIC_CONTEXT_OPERATION_ID, "impex-fixed-op-id"));
        } catch (Exception e) {
            completeWithError(EXIT_CODE_RUN_TASK, "Unable to configure logging.");
        }

        ExitStatus exitStatus;
        try {
            // This blocks the main thread until some callback delivers an exit status.
            exitStatus = waiter.waitForInput();
        } catch (InterruptedException | RuntimeException e) {
            // A failed prompt (e.g. input ended) must still end the process.
            e.printStackTrace();
            // Code 7 with a generic message replaces whatever the task would have reported.
            exitStatus = new ExitStatus(EXIT_CODE_INTERRUPTED, "Unable to complete task.");
        }

        // Only failures are logged with the error prefix; every outcome's message is printed to
        // the console.
        if (exitStatus.getCode() != EXIT_CODE_SUCCESS) {
            LOGGER.error(IoConstants.ERROR_LOG_PREFIX + exitStatus.getMessage());
        }

        ioHelper.writeln(exitStatus.getMessage());
        // System.exit ends the JVM even if threads started by the task are still running.
        System.exit(exitStatus.getCode());
    }

    /**
     * Reads /plugin-version.properties from the classpath. A missing version or buildNumber key is
     * logged as "unknown".
     */
    private static void logVersionAndBuildNumber() throws IOException {
        val prop = new Properties();

        try (val in = Main.class.getResourceAsStream("/plugin-version.properties")) {
            prop.load(in);
        }

        LOGGER.info(String.format("Version %s. Build %s.",
            prop.getProperty("version", "unknown"),
            prop.getProperty("buildNumber", "unknown")
        ));
    }

    /**
     * Any parse exception is logged, not printed, and exits with code 1. The return null only
     * satisfies the compiler, since System.exit does not return.
     */
    private static Arguments parseArguments(String[] args) {
        try {
            return ArgumentsParser.parse(args);
        } catch (Exception e) {
            LOGGER.error(IoConstants.ERROR_LOG_PREFIX + e.getMessage());
            System.exit(EXIT_CODE_ARGS);
            return null;
        }
    }

    /**
     * With no properties file, interaction uses the console: prompts on stdin in interactive mode,
     * otherwise values from the command-line arguments. A given file is loaded instead, and an I/O
     * error or invalid property exits with code 2.
     */
    private static void initialize(Arguments arguments) {
        val propertiesFilePath = arguments.getPropertiesFilePath();
        if (Objects.isNull(propertiesFilePath)) {
            ioHelper.writeln("Initiating CMD interaction.");

            if (arguments.isInteractive()) {
                UserInteractor.initFromStdIn();
            } else {
                UserInteractor.initFromStdInUsingCmdArgs(arguments);
            }
        } else {
            ioHelper.writeln("Initiating using properties file.");

            try {
                UserInteractor.initFromFile(propertiesFilePath);
            } catch (IOException | UserInputProperties.InvalidPropertyException e) {
                LOGGER.error(IoConstants.ERROR_LOG_PREFIX + e.getMessage());
                ioHelper.writeln("Unable to initiate using properties file: " + e.getMessage());
                System.exit(EXIT_CODE_PROPERTIES);
            }
        }
    }

    /**
     * The import file is only read for an import; an export returns null without touching the
     * disk.
     */
    private static ConfigurablesWrapper readImportFile(Arguments arguments) {
        ConfigurablesWrapper importConfigurables = null;
        if (arguments.doImport()) {
            try {
                importConfigurables = readConfigurables(arguments.getPath());
            } catch (JAXBException | XMLStreamException | IOException | IllegalArgumentException e) {
                // a parse error carries the parser's text in its cause
                val reason = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                LOGGER.error(IoConstants.ERROR_LOG_PREFIX + reason);
                ioHelper.writeln("Unable to read import file: " + arguments.getPath() + ": " + reason);
                System.exit(EXIT_CODE_IMPORT_FILE);
            }

            // System.exit above never returns, so importConfigurables is non-null here.
            val summary = importConfigurables.getSummary();
            // The summary is optional in the file, and when present it is printed before
            // connecting.
            if (summary != null) {
                ioHelper.writeln(getSummary(summary));
            }
        }
        return importConfigurables;
    }

    /**
     * A missing file raises IllegalArgumentException, which readImportFile catches and maps to
     * exit code 11. try-with-resources closes the stream even if unmarshalling throws.
     */
    private static ConfigurablesWrapper readConfigurables(String path) throws IOException, JAXBException, XMLStreamException {
        val file = Paths.get(path).toFile();
        if (!file.exists()) {
            throw new IllegalArgumentException(String.format("File does not exist %s.", file.getAbsoluteFile()));
        }

        val ioHelper = UserInteractor.getIoHelper();
        ioHelper.writeln(FILE_READ_STARTED);

        ConfigurablesWrapper configurables;
        try (val inputStream = new FileInputStream(file)) {
            configurables = (ConfigurablesWrapper) JaxbContextLoader.unmarshal(inputStream,
                ConfigurablesWrapper.class);
        }

        ioHelper.writeln(FILE_READ_ENDED);
        return configurables;
    }

    /**
     * The timestamp is read as epoch milliseconds by new Date(long) and formatted in the default
     * time zone and locale. For example, 0 prints as "01 January 1970 00:00:00" when the zone is
     * UTC.
     */
    private static String getSummary(Summary summary) {
        val formatter = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
        return String.format("Export details:\n" +
                "Build number: %s\n" +
                "Version: %s\n" +
                "Date: %s\n" +
                "Local site name: %s\n" +
                "Remote site name: %s",
            summary.getBuildNumber(), summary.getVersion(),
            formatter.format(new Date(summary.getTimestamp())),
            summary.getLocalSiteName(), summary.getRemoteSiteName());
    }

    /**
     * Success completes the waiter with code 0 and EXPORT_ENDED. Failure completes it with
     * EXIT_CODE_EXPORT: an exception with message "disk full" gives "...Error: disk full", while a
     * null or empty message gives the EMPTY variant. The last two steps reduce the result to null
     * so the method fits the Void chain.
     */
    private static Promise<Void> doExport(SrmServersDataWrapper srmServersDataWrapper, Boolean formatted, String path) {
        ioHelper.writeln(IoConstants.EXPORT_STARTING);
        return new XmlExportEngine()
            .export(srmServersDataWrapper, formatted, path)
            .onSuccess(exportConfig -> waiter.complete(EXIT_CODE_SUCCESS, EXPORT_ENDED))
            .onSuccess(v -> LOGGER.info("Export SRM configuration ended."))
            .onError(e -> {
                val errorMsg = e.getLocalizedMessage();
                completeWithError(
                    EXIT_CODE_EXPORT,
                    StringUtils.isEmpty(errorMsg)
                        ? EXPORT_ENDED_WITH_EMPTY_ERROR
                        : EXPORT_ENDED_WITH_ERROR + errorMsg
                );
            })
            .onError(e -> LOGGER.error("Export SRM configuration ended.", e))
            .materialize().thenApply(unused -> null);
    }

    /**
     * This mirrors doExport with EXIT_CODE_IMPORT and the import messages. The retry delay, retry
     * count and override flag pass straight through to the importer.
     */
    private static Promise<Void> doImport(
        SrmServersDataWrapper srmServersDataWrapper,
        ConfigurablesWrapper configurablesWrapper,
        Integer srmRetriesDelay,
        Integer srmRetriesCount,
        boolean allowOverrideProtectionSettings
    ) {
        return new XmlImporter()
            .importSrmConfigurables(
                srmRetriesDelay,
                srmRetriesCount,
                allowOverrideProtectionSettings,
                srmServersDataWrapper, configurablesWrapper)
            .onSuccess(exportConfig -> waiter.complete(EXIT_CODE_SUCCESS, IMPORT_ENDED))
            .onSuccess(v -> LOGGER.info("Import SRM configuration ended."))
            .onError(e -> {
                val errorMsg = e.getLocalizedMessage();
                completeWithError(
                    IoConstants.EXIT_CODE_IMPORT,
                    StringUtils.isEmpty(errorMsg)
                        ? IMPORT_ENDED_WITH_EMPTY_ERROR
                        : IMPORT_ENDED_WITH_ERROR + errorMsg
                );
            })
            .onError(e -> LOGGER.error("Import SRM configuration ended.", e))
            .materialize().thenApply(unused -> null);
    }

    private static Promise<TopologyImpl> createTopology() {
        return TopologyCreator.create();
    }

    /**
     * The import flag is forwarded so pair selection can depend on the direction of the transfer.
     */
    private static Promise<SrmPairSetup> selectPairSetup(boolean isImport, TopologyImpl topology) {
        return SrmTopologyCreator.getInstance().selectServerPair(isImport, topology);
    }

    private static Promise<SrmServersDataWrapper> createSrmWrapper(TopologyImpl topology, PairSetup pairSetup) {
        return SrmTopologyCreator.createWrapper(topology, pairSetup);
    }

    /**
     * Every failure path reports through here, so waiter must already be set when it is called.
     */
    private static void completeWithError(int exitCode, String errorMessage) {
        waiter.complete(exitCode, errorMessage);
    }

    private static void checkForPasswordExpiredAndComplete(Exception e, int exitCode) {
        // An expired password arrives wrapped two levels deep
        val cause = ExceptionUtils.getCause(e);
        // The check reaches two levels down. If e wraps X and X wraps a PasswordExpiredException,
        // the result is code 12 with that inner message. A password exception wrapped only one
        // level deep falls through to the stage's own exit code. The null check keeps a cause-less
        // exception from reaching the second getCause.
        if (cause != null && ExceptionUtils.getCause(cause) instanceof PasswordExpiredException) {
            completeWithError(EXIT_CODE_PASSWORD_EXPIRED, ExceptionUtils.getCause(cause).getMessage());
        } else {
            completeWithError(exitCode, e.getMessage());
        }
    }
}
