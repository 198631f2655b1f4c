/*
 * Turns the tool's command-line array into one Arguments object through jopt-simple. createParser
 * registers every option with its value type, default and requiredIf/requiredUnless links. parse
 * then runs the parser, then six check methods for cross-option rules the parser cannot express,
 * and finally getArguments reads the values. The five mode options (export, exportProperties,
 * exportInteractive, importProperties, importInteractive) steer everything: connection and login
 * values are read only for 'export', and import tuning is allowed only in the two import modes.
 * Any RuntimeException along the way is reported with the help text and replaced by a generic
 * 'Invalid arguments.' exception.
 */
package com.vmware.srm.client.impex.tool.io.args;

import com.vmware.srm.client.impex.IoConstants;
import com.vmware.srm.client.impex.tool.io.IOHelper;
import com.vmware.srm.client.impex.tool.io.data.Credentials;
import com.vmware.srm.client.impex.tool.io.data.KeyStoreData;
import com.vmware.srm.client.impex.tool.io.data.Lspp;
import com.vmware.srm.client.impex.workflow.UserInteractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import joptsimple.BuiltinHelpFormatter;
import joptsimple.OptionDescriptor;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpecBuilder;
import joptsimple.ValueConversionException;
import joptsimple.ValueConverter;

/**
 * Use Jopt-simple library for easy handling of command-line arguments.
 */
public class ArgumentsParser {

    /**
     * Import tuning options. checkImportArgs rejects them unless an import mode is chosen, yet
     * retries and delay still reach Arguments with their defaults in every mode.
     */
    private static final String CMD_PARAM_SRM_IMPORT_RETRIES_COUNT = "retries";
    private static final String CMD_PARAM_SRM_IMPORT_DELAY = "delay";
    private static final String CMD_PARAM_SRM_IMPORT_ALLOW_OVERRIDE_PROTECTION_SETTINGS =
        "overrideProtectionSettings";

    /**
     * With 'export', exactly one of these two must be given, and neither may appear with any other
     * mode; checkSrmConnectionArgs enforces both rules.
     */
    private static final String CMD_PARAM_SRM_NAME = "localSrmName";
    private static final String CMD_PARAM_SRM_GUID = "localSrmGuid";

    /**
     * Connection options, read by getArguments only under 'export'; the parser requires lspp
     * there.
     */
    private static final String CMD_PARAM_CONN_LSPP = "lspp";
    private static final String CMD_PARAM_CONN_PORT = "port";
    private static final String CMD_PARAM_CONN_THUMBPRINT = "thumbprint";

    /**
     * Local-site login choices: keystore, service-account file, or user name and password, each
     * with its own detail options. checkLocalAuthArgs keeps the groups from mixing.
     */
    private static final String CMD_PARAM_AUTH_L_USE_KEYSTORE = "localAuthUseKeystore";
    private static final String CMD_PARAM_AUTH_L_USE_SA = "localAuthUseSA";
    private static final String CMD_PARAM_AUTH_L_SA_PATH = "localAuthSAPath";
    private static final String CMD_PARAM_AUTH_L_CREDS_USERNAME = "localAuthCredsUsername";
    private static final String CMD_PARAM_AUTH_L_CREDS_PASS = "localAuthCredsPass";
    private static final String CMD_PARAM_AUTH_L_KS_TYPE = "localAuthKsType";
    private static final String CMD_PARAM_AUTH_L_KS_PATH = "localAuthKsPath";
    private static final String CMD_PARAM_AUTH_L_KS_PASS = "localAuthKsPass";
    private static final String CMD_PARAM_AUTH_L_KS_CERT_ALIAS = "localAuthKsCertAlias";
    private static final String CMD_PARAM_AUTH_L_KS_KEY_ALIAS = "localAuthKsKeyAlias";
    private static final String CMD_PARAM_AUTH_L_KS_KEY_PASS = "localAuthKsKeyPass";

    /**
     * Remote-site counterparts of the local login options, registered and checked by parallel
     * methods.
     */
    private static final String CMD_PARAM_AUTH_R_USE_KEYSTORE = "remoteAuthUseKeystore";
    private static final String CMD_PARAM_AUTH_R_USE_SA = "remoteAuthUseSA";
    private static final String CMD_PARAM_AUTH_R_SA_PATH = "remoteAuthSAPath";
    private static final String CMD_PARAM_AUTH_R_CREDS_USERNAME = "remoteAuthCredsUsername";
    private static final String CMD_PARAM_AUTH_R_CREDS_PASS = "remoteAuthCredsPass";
    private static final String CMD_PARAM_AUTH_R_KS_TYPE = "remoteAuthKsType";
    private static final String CMD_PARAM_AUTH_R_KS_PATH = "remoteAuthKsPath";
    private static final String CMD_PARAM_AUTH_R_KS_PASS = "remoteAuthKsPass";
    private static final String CMD_PARAM_AUTH_R_KS_CERT_ALIAS = "remoteAuthKsCertAlias";
    private static final String CMD_PARAM_AUTH_R_KS_KEY_ALIAS = "remoteAuthKsKeyAlias";
    private static final String CMD_PARAM_AUTH_R_KS_KEY_PASS = "remoteAuthKsKeyPass";

    /**
     * Export output options, refused in the import modes by checkExportArgs.
     */
    private static final String CMD_PARAM_EXPORT_FORMAT = "format";
    private static final String CMD_PARAM_EXPORT_PATH = "exportPath";

    /**
     * Mode options. The two properties modes take a required value and the others are plain flags;
     * checkConfigArgs insists on exactly one mode.
     */
    private static final String CMD_PARAM_CONF_EXPORT_CMD = "export";
    private static final String CMD_PARAM_CONF_EXPORT_INTERACTIVE = "exportInteractive";
    private static final String CMD_PARAM_CONF_EXPORT_PROPERTIES = "exportProperties";

    /**
     * The parser requires 'path' whenever an import mode is present.
     */
    private static final String CMD_PARAM_IMPORT_PATH = "path";
    private static final String CMD_PARAM_CONF_IMPORT_INTERACTIVE = "importInteractive";
    private static final String CMD_PARAM_CONF_IMPORT_PROPERTIES = "importProperties";

    /**
     * Parses a decimal int and rejects values below 1, so "1" gives 1, "0" and "-1" fail, and "abc"
     * or an int-overflowing "2147483648" fails with the integer message. Registered after ofType, so
     * this converter is the one used.
     */
    private static final class RangeValueConverter implements ValueConverter<Integer> {
        /**
         * parseInt accepts an optional sign, so "+5" gives 5, while "-0" gives 0, which the range
         * check then rejects.
         */
        @Override
        public Integer convert(String value) {
            int intVal;
            try {
                intVal = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Empty text and padded values such as " 5" also end here, because parseInt
                // accepts no whitespace.
                throw new ValueConversionException("An integer value is required.", e.getCause());
            }
            if (intVal < 1) {
                throw new ValueConversionException("A positive integer value is required.");
            }
            return intVal;
        }

        @Override
        public Class<Integer> valueType() {
            return Integer.class;
        }

        /**
         * Describes the accepted range as "[1, 2147483647]", matching exactly what convert lets
         * through.
         */
        @Override
        public String valuePattern() {
            return "[1, " + Integer.MAX_VALUE + "]";
        }
    }

    /**
     * Help formatter with an overall width of 180 columns and two-space column gaps. Its format
     * adds rows straight from the supplied map instead of sorting them first, so the help follows
     * the map's iteration order.
     */
    private static final class NonAlphabeticalHelpFormatter extends BuiltinHelpFormatter {
        private static final int DESIRED_OVERALL_WIDTH = 180;
        private static final int DESIRED_COLUMN_SEPARATOR_WIDTH = 2;

        NonAlphabeticalHelpFormatter() {
            super(DESIRED_OVERALL_WIDTH, DESIRED_COLUMN_SEPARATOR_WIDTH);
        }

        /**
         * addRows lays the option and description columns into the formatter's buffer, and
         * formattedHelpOutput returns that text; nothing reorders the rows between the two calls.
         */
        @Override
        public String format(Map<String, ? extends OptionDescriptor> options) {
            addRows(options.values());
            return formattedHelpOutput();
        }
    }

    /**
     * The main entry-point for the parser.
     * @param args the command line arguments passed to the application
     * @return the parsed arguments
     */
    public static Arguments parse(String[] args) {
        // A fresh parser is built on each call, so no option state carries over from one call to
        // the next.
        OptionParser parser = createParser();
        try {
            // parser.parse applies the parser-level rules. Unknown options, missing option values
            // and violated requiredIf/requiredUnless links all throw here as RuntimeExceptions and
            // land in the catch below.
            OptionSet options = parser.parse(args);

            // checkConfigArgs runs first so that a conflict between two modes is reported as such.
            // Otherwise a later check might complain about an option in the wrong mode, because
            // isImport and the 'export' test assume a single mode.
            checkConfigArgs(options);
            checkExportArgs(options);
            checkImportArgs(options);
            checkSrmConnectionArgs(options);
            checkLocalAuthArgs(options);
            checkRemoteAuthArgs(options);

            // Any RuntimeException raised while getArguments reads values is handled by the same
            // catch block.
            return getArguments(options);
        } catch (RuntimeException e) {
            // The error report goes through the shared IOHelper from UserInteractor: first the
            // exception message, then its cause's message when there is one, then the full help
            // text.
            IOHelper ioHelper = UserInteractor.getIoHelper();
            ioHelper.writeln(e.getMessage());
            Throwable cause = e.getCause();
            if (cause != null) {
                ioHelper.writeln(cause.getMessage());
            }
            // Help is rendered into memory and decoded as UTF-8 so it can go through the same
            // writeln as the messages. An IOException here only loses the help text.
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                parser.printHelpOn(os);
                ioHelper.writeln(os.toString(StandardCharsets.UTF_8.toString()));
            } catch (IOException ex) {
                // Ignore
            }
            // The original exception is not attached, so callers see only this generic message;
            // the details have already been written out above.
            throw new RuntimeException("Invalid arguments.");
        }
    }

    /**
     * Builds Arguments from an OptionSet that has passed every check. Connection, SRM identity and
     * login values stay null unless 'export' is present, while import tuning and export output
     * values are read in every mode.
     */
    private static Arguments getArguments(OptionSet options) {

        Lspp lspp = null;
        String thumbprint = null;

        boolean lUseKs = options.has(CMD_PARAM_AUTH_L_USE_KEYSTORE);
        boolean lUseSA = options.has(CMD_PARAM_AUTH_L_USE_SA);
        Credentials lCreds = null;
        KeyStoreData lKsData = null;
        String lSAPath = null;

        boolean rUseKs = options.has(CMD_PARAM_AUTH_R_USE_KEYSTORE);
        boolean rUseSA = options.has(CMD_PARAM_AUTH_R_USE_SA);
        Credentials rCreds = null;
        KeyStoreData rKsData = null;
        String rSAPath = null;

        String localSrmName = null;
        String localSrmGuid = null;

        if (options.has(CMD_PARAM_CONF_EXPORT_CMD)) {
            // Lspp pairs the lspp host with the port; valueOf yields the registered default port
            // when 'port' was not typed.
            lspp = new Lspp(
                (String) options.valueOf(CMD_PARAM_CONN_LSPP),
                (Integer) options.valueOf(CMD_PARAM_CONN_PORT));
            thumbprint = (String) options.valueOf(CMD_PARAM_CONN_THUMBPRINT);

            // Name and guid exclude each other and one is required under 'export', so exactly one
            // of localSrmName and localSrmGuid ends up non-null.
            if (options.has(CMD_PARAM_SRM_NAME)) {
                localSrmName = (String) options.valueOf(CMD_PARAM_SRM_NAME);
            } else {
                localSrmGuid = (String) options.valueOf(CMD_PARAM_SRM_GUID);
            }

            // The keystore is tested before the service account, so if both flags are given the
            // keystore wins and the SA path is never read. User name and password are read only
            // when neither flag is set, which is the case where the parser requires them. The
            // keystore type comes back as "PKCS12" when not typed.
            if (lUseKs) {
                lKsData = new KeyStoreData(
                    (String) options.valueOf(CMD_PARAM_AUTH_L_KS_TYPE),
                    (String) options.valueOf(CMD_PARAM_AUTH_L_KS_PATH),
                    (String) options.valueOf(CMD_PARAM_AUTH_L_KS_PASS),
                    (String) options.valueOf(CMD_PARAM_AUTH_L_KS_CERT_ALIAS),
                    (String) options.valueOf(CMD_PARAM_AUTH_L_KS_KEY_ALIAS),
                    (String) options.valueOf(CMD_PARAM_AUTH_L_KS_KEY_PASS));
            } else if (lUseSA) {
                lSAPath = (String) options.valueOf(CMD_PARAM_AUTH_L_SA_PATH);
            } else {
                lCreds = new Credentials(
                    (String) options.valueOf(CMD_PARAM_AUTH_L_CREDS_USERNAME),
                    (String) options.valueOf(CMD_PARAM_AUTH_L_CREDS_PASS));
            }

            // The remote site uses the same precedence: keystore, then service account, then user
            // name and password.
            if (rUseKs) {
                rKsData = new KeyStoreData(
                    (String) options.valueOf(CMD_PARAM_AUTH_R_KS_TYPE),
                    (String) options.valueOf(CMD_PARAM_AUTH_R_KS_PATH),
                    (String) options.valueOf(CMD_PARAM_AUTH_R_KS_PASS),
                    (String) options.valueOf(CMD_PARAM_AUTH_R_KS_CERT_ALIAS),
                    (String) options.valueOf(CMD_PARAM_AUTH_R_KS_KEY_ALIAS),
                    (String) options.valueOf(CMD_PARAM_AUTH_R_KS_KEY_PASS));
            } else if (rUseSA) {
                rSAPath = (String) options.valueOf(CMD_PARAM_AUTH_R_SA_PATH);
            } else {
                rCreds = new Credentials(
                    (String) options.valueOf(CMD_PARAM_AUTH_R_CREDS_USERNAME),
                    (String) options.valueOf(CMD_PARAM_AUTH_R_CREDS_PASS));
            }
        }

        // isImport is true for either import mode; 'export', exportProperties and
        // exportInteractive all give false.
        boolean isImport = isImport(options);

        // The properties value comes from the properties option of the chosen direction. It is
        // null for 'export' and for the interactive modes, because that option is then absent and
        // has no default.
        String properties = (String) (isImport
            ? options.valueOf(CMD_PARAM_CONF_IMPORT_PROPERTIES)
            : options.valueOf(CMD_PARAM_CONF_EXPORT_PROPERTIES));

        // Retries and delay come through valueOf, so when not typed they carry their defaults even
        // in export mode. 'format' and overrideProtectionSettings are flags and are passed only as
        // present or absent.
        return new Arguments(
            isImport, isInteractive(options), properties,
            options.has(CMD_PARAM_EXPORT_FORMAT), (String) options.valueOf(CMD_PARAM_EXPORT_PATH),
            (String) options.valueOf(CMD_PARAM_IMPORT_PATH),
            (Integer) options.valueOf(CMD_PARAM_SRM_IMPORT_RETRIES_COUNT),
            (Integer) options.valueOf(CMD_PARAM_SRM_IMPORT_DELAY),
            options.has(CMD_PARAM_SRM_IMPORT_ALLOW_OVERRIDE_PROTECTION_SETTINGS),
            lspp, thumbprint, localSrmName, localSrmGuid,
            lUseKs, lUseSA, lSAPath, lCreds, lKsData,
            rUseKs, rUseSA, rSAPath, rCreds, rKsData);
    }

    /**
     * Registration order matters twice. jopt-simple's requiredIf/requiredUnless only accept option
     * names that are already registered, and the later groups name the mode options, so
     * addConfigArgs must come first. The help formatter also lists options without sorting them.
     */
    private static OptionParser createParser() {
        OptionParser parser = new OptionParser();
        parser.formatHelpWith(new NonAlphabeticalHelpFormatter());
        addConfigArgs(parser);
        addConnectionArgs(parser);
        addLocalAuthArgs(parser);
        addRemoteAuthArgs(parser);
        addImportArgs(parser);
        addExportArgs(parser);
        return parser;
    }

    /**
     * All five mode options are accepted before any requiredUnless call, because each call names
     * the other four and jopt-simple rejects names it does not yet know.
     */
    private static void addConfigArgs(OptionParser parser) {
        OptionSpecBuilder exportCmd = parser.accepts(
            CMD_PARAM_CONF_EXPORT_CMD,
            "Use to start an export passing the needed information on the command line.");

        OptionSpecBuilder exportProperties = parser.accepts(
            CMD_PARAM_CONF_EXPORT_PROPERTIES,
            "Use to start an export using properties file to pass the needed information.");

        OptionSpecBuilder exportInteractive = parser.accepts(
            CMD_PARAM_CONF_EXPORT_INTERACTIVE,
            "Use to start an export interactively, being prompted for needed information.");

        OptionSpecBuilder importProperties = parser.accepts(
            CMD_PARAM_CONF_IMPORT_PROPERTIES,
            "Use to start an import using properties file to pass the needed information.");

        OptionSpecBuilder importInteractive = parser.accepts(
            CMD_PARAM_CONF_IMPORT_INTERACTIVE,
            "Use to start an import interactively, being prompted for needed information.");

        exportProperties.withRequiredArg().ofType(String.class);
        importProperties.withRequiredArg().ofType(String.class);

        // Each mode is required unless one of the other four is present, so at least one mode must
        // be given; with none, parsing fails on the missing options. Rejecting extra modes is left
        // to checkConfigArgs.
        exportCmd.requiredUnless(
            CMD_PARAM_CONF_EXPORT_PROPERTIES,
            CMD_PARAM_CONF_EXPORT_INTERACTIVE,
            CMD_PARAM_CONF_IMPORT_PROPERTIES,
            CMD_PARAM_CONF_IMPORT_INTERACTIVE);
        exportProperties.requiredUnless(
            CMD_PARAM_CONF_EXPORT_CMD,
            CMD_PARAM_CONF_EXPORT_INTERACTIVE,
            CMD_PARAM_CONF_IMPORT_PROPERTIES,
            CMD_PARAM_CONF_IMPORT_INTERACTIVE);
        exportInteractive.requiredUnless(
            CMD_PARAM_CONF_EXPORT_CMD,
            CMD_PARAM_CONF_EXPORT_PROPERTIES,
            CMD_PARAM_CONF_IMPORT_PROPERTIES,
            CMD_PARAM_CONF_IMPORT_INTERACTIVE);
        importProperties.requiredUnless(
            CMD_PARAM_CONF_EXPORT_CMD,
            CMD_PARAM_CONF_EXPORT_PROPERTIES,
            CMD_PARAM_CONF_EXPORT_INTERACTIVE,
            CMD_PARAM_CONF_IMPORT_INTERACTIVE);
        importInteractive.requiredUnless(
            CMD_PARAM_CONF_EXPORT_CMD,
            CMD_PARAM_CONF_EXPORT_PROPERTIES,
            CMD_PARAM_CONF_EXPORT_INTERACTIVE,
            CMD_PARAM_CONF_IMPORT_PROPERTIES);
    }

    /**
     * Counts the modes present. For example, 'export' alone gives a sum of 1 and passes, while
     * 'export' plus 'exportInteractive' gives 2 and fails. A sum of 0 would fail the same way, but
     * the parser has already required at least one mode.
     */
    private static void checkConfigArgs(OptionSet optionSet) {

        boolean hasExportCmd = optionSet.has(CMD_PARAM_CONF_EXPORT_CMD);
        boolean hasExportProperties = optionSet.has(CMD_PARAM_CONF_EXPORT_PROPERTIES);
        boolean hasExportInteractive = optionSet.has(CMD_PARAM_CONF_EXPORT_INTERACTIVE);
        boolean hasImportProperties = optionSet.has(CMD_PARAM_CONF_IMPORT_PROPERTIES);
        boolean hasImportInteractive = optionSet.has(CMD_PARAM_CONF_IMPORT_INTERACTIVE);

        int sum = hasExportCmd ? 1 : 0;
        sum += hasExportProperties ? 1 : 0;
        sum += hasExportInteractive ? 1 : 0;
        sum += hasImportProperties ? 1 : 0;
        sum += hasImportInteractive ? 1 : 0;

        if (sum != 1) {
            throw new RuntimeException(
                "Options '" + CMD_PARAM_CONF_EXPORT_CMD + "', '" + CMD_PARAM_CONF_EXPORT_PROPERTIES
                    + "', '" + CMD_PARAM_CONF_EXPORT_INTERACTIVE + "', '"
                    + CMD_PARAM_CONF_IMPORT_PROPERTIES + "' and '" + CMD_PARAM_CONF_IMPORT_INTERACTIVE
                    + "' cannot be used together.");
        }
    }

    /**
     * 'format' is a flag. exportPath takes one string value and has no default, so Arguments gets
     * null when it is absent.
     */
    private static void addExportArgs(OptionParser parser) {
        parser.accepts(
            CMD_PARAM_EXPORT_FORMAT,
            "[export] Use to make the exported XML file formatted and human-readable." +
                " *This will significantly increase the file size!");

        parser.accepts(
            CMD_PARAM_EXPORT_PATH, "[export] Pass a directory in which the exported file to be created.")
            .withRequiredArg().ofType(String.class);
    }

    /**
     * Only the import modes are refused here; all three export modes accept 'format' and
     * exportPath.
     */
    private static void checkExportArgs(OptionSet optionSet) {
        if (isImport(optionSet)
            && (optionSet.has(CMD_PARAM_EXPORT_FORMAT) || optionSet.has(CMD_PARAM_EXPORT_PATH)))
        {
            throw new RuntimeException("Options '" + CMD_PARAM_EXPORT_FORMAT + "' and '" + CMD_PARAM_EXPORT_PATH
                + "' are relevant when doing an export only.");
        }
    }

    /**
     * The requiredIf on 'path' names the import modes, so addConfigArgs must have run before this
     * method.
     */
    private static void addImportArgs(OptionParser parser) {
        OptionSpecBuilder path = parser.accepts(
            CMD_PARAM_IMPORT_PATH,
            "[import] Path of the file to load - the previously exported file.")
            .requiredIf(CMD_PARAM_CONF_IMPORT_INTERACTIVE, CMD_PARAM_CONF_IMPORT_PROPERTIES);
        path.withRequiredArg().ofType(String.class);

        // Delay is in milliseconds, with a default of 10000. Values below 1 are rejected by the
        // converter.
        parser.accepts(CMD_PARAM_SRM_IMPORT_DELAY,
            "[import SRM] An integer value for the desired delay between retries in milliseconds when"
                + " importing VM recovery settings.")
            .withRequiredArg().ofType(Integer.class)
            .defaultsTo(IoConstants.DELAY_DEFAULT)
            .withValuesConvertedBy(new RangeValueConverter());

        // Retry count defaults to 5. Values below 1 are rejected by the converter.
        parser.accepts(CMD_PARAM_SRM_IMPORT_RETRIES_COUNT,
            "[import SRM] An integer value for the count of the retries when importing VM recovery"
                + " settings.")
            .withRequiredArg().ofType(Integer.class)
            .defaultsTo(IoConstants.MAX_RETRIES_DEFAULT)
            .withValuesConvertedBy(new RangeValueConverter());

        // A plain flag; Arguments receives only whether it was typed.
        parser.accepts(CMD_PARAM_SRM_IMPORT_ALLOW_OVERRIDE_PROTECTION_SETTINGS,
            "[import SRM] Use to enable overriding virtual machine protection settings regarding network mappings.");
    }

    /**
     * has() counts only options typed on the command line, not registered defaults, so the
     * defaulted delay and retries never trip this check on their own.
     */
    private static void checkImportArgs(OptionSet optionSet) {
        boolean notImportCommand = !isImport(optionSet);
        if ((optionSet.has(CMD_PARAM_IMPORT_PATH)
            || optionSet.has(CMD_PARAM_SRM_IMPORT_DELAY)
            || optionSet.has(CMD_PARAM_SRM_IMPORT_RETRIES_COUNT)
            || optionSet.has(CMD_PARAM_SRM_IMPORT_ALLOW_OVERRIDE_PROTECTION_SETTINGS))
            && notImportCommand)
        {
            throw new RuntimeException("Options '" + CMD_PARAM_IMPORT_PATH
                + "', '" + CMD_PARAM_SRM_IMPORT_DELAY
                + "', '" + CMD_PARAM_SRM_IMPORT_RETRIES_COUNT
                + "' and '" + CMD_PARAM_SRM_IMPORT_ALLOW_OVERRIDE_PROTECTION_SETTINGS
                + "' are relevant when doing an import only.");
        }
    }

    /**
     * lspp is required when 'export' is present. port has a default from IoConstants and goes
     * through RangeValueConverter, so "0" or "abc" fails.
     */
    private static void addConnectionArgs(OptionParser parser) {
        OptionSpecBuilder lspp = parser.accepts(
            CMD_PARAM_CONN_LSPP,
            "The Platform Services Controller address. Can be an IP address or FQDN.")
            .requiredIf(CMD_PARAM_CONF_EXPORT_CMD);
        lspp.withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_CONN_PORT,
            "The port number for the Lookup Service. The default value is 443.")
            .withRequiredArg().ofType(Integer.class)
            .defaultsTo(IoConstants.DEFAULT_PORT)
            .withValuesConvertedBy(new RangeValueConverter());

        // Optional; the string is passed on as typed, with no format check here.
        parser.accepts(
            CMD_PARAM_CONN_THUMBPRINT,
            "The SHA-1 thumbprint of the Lookup Service's certificate. An untrusted certificate is accepted only with it.")
            .withRequiredArg().ofType(String.class);

        // The parser marks neither name nor guid as required; the either-or rule lives in
        // checkSrmConnectionArgs.
        parser.accepts(
            CMD_PARAM_SRM_NAME,
            "The name of the local Site Recovery Manager Server. Required unless 'localSrmGuid'.")
            .withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_SRM_GUID,
            "The guid of the local Site Recovery Manager Server. Required unless 'localSrmName'.")
            .withRequiredArg().ofType(String.class);
    }

    /**
     * Applies three rules in order: connection and identity options need 'export', 'export' needs
     * a name or a guid, and a name and a guid exclude each other. For example, an export giving
     * both localSrmName and localSrmGuid passes the first two rules and fails the third. A
     * defaulted port does not count as present.
     */
    private static void checkSrmConnectionArgs(OptionSet optionSet) {
        boolean isExportCmd = optionSet.has(CMD_PARAM_CONF_EXPORT_CMD);
        boolean hasSrmName = optionSet.has(CMD_PARAM_SRM_NAME);
        boolean hasSrmGuid = optionSet.has(CMD_PARAM_SRM_GUID);
        if ((optionSet.has(CMD_PARAM_CONN_LSPP)
            || optionSet.has(CMD_PARAM_CONN_PORT)
            || optionSet.has(CMD_PARAM_CONN_THUMBPRINT)
            || hasSrmName
            || hasSrmGuid)
            && isExportCmd == false)
        {
            throw new RuntimeException("Options '" + CMD_PARAM_CONN_LSPP + "', '" + CMD_PARAM_CONN_PORT
                + "', '" + CMD_PARAM_CONN_THUMBPRINT + "', '" + CMD_PARAM_SRM_NAME + "' and '" + CMD_PARAM_SRM_GUID
                + "' are relevant when using 'export' only.");
        }

        if (isExportCmd && hasSrmName == false && hasSrmGuid == false) {
            throw new RuntimeException("Option '" + CMD_PARAM_SRM_NAME + "' (or '" + CMD_PARAM_SRM_GUID
                + "') is required when using 'export' only.");
        }

        if (hasSrmName && hasSrmGuid) {
            throw new RuntimeException("Options '" + CMD_PARAM_SRM_NAME
                + "' and '" + CMD_PARAM_SRM_GUID + "' cannot be used together.");
        }
    }

    /**
     * The keystore and SA flags are accepted first so that the user name's requiredUnless can name
     * them. Once the user name is registered, requiredUnless is applied to the two flags. Because
     * 'export' appears in none of the lists, these three rules mean that with 'export' at least
     * one of user name, keystore flag or SA flag must appear, while every other mode lifts the
     * requirement.
     */
    private static void addLocalAuthArgs(OptionParser parser) {

        OptionSpecBuilder lUseKeystore = parser.accepts(
            CMD_PARAM_AUTH_L_USE_KEYSTORE,
            "Use to specify whether to use a Java Keystore (JKS) file to log in on the local site.");

        OptionSpecBuilder lUseSA = parser.accepts(
            CMD_PARAM_AUTH_L_USE_SA,
            "Use to specify whether to use a Service Account file to log in on the local site.");

        OptionSpecBuilder lUserName = parser.accepts(
            CMD_PARAM_AUTH_L_CREDS_USERNAME,
            "[User name and password local authentication]"
                + " Required when not using SA or JKS. The user name for the local vCenter Server.")
            .requiredUnless(
                CMD_PARAM_CONF_EXPORT_INTERACTIVE, CMD_PARAM_CONF_EXPORT_PROPERTIES,
                CMD_PARAM_CONF_IMPORT_INTERACTIVE, CMD_PARAM_CONF_IMPORT_PROPERTIES,
                CMD_PARAM_AUTH_L_USE_KEYSTORE, CMD_PARAM_AUTH_L_USE_SA);
        lUserName.withRequiredArg().ofType(String.class);

        lUseKeystore.requiredUnless(
            CMD_PARAM_CONF_EXPORT_INTERACTIVE, CMD_PARAM_CONF_EXPORT_PROPERTIES,
            CMD_PARAM_CONF_IMPORT_INTERACTIVE, CMD_PARAM_CONF_IMPORT_PROPERTIES,
            CMD_PARAM_AUTH_L_CREDS_USERNAME, CMD_PARAM_AUTH_L_USE_SA);
        lUseSA.requiredUnless(
            CMD_PARAM_CONF_EXPORT_INTERACTIVE, CMD_PARAM_CONF_EXPORT_PROPERTIES,
            CMD_PARAM_CONF_IMPORT_INTERACTIVE, CMD_PARAM_CONF_IMPORT_PROPERTIES,
            CMD_PARAM_AUTH_L_CREDS_USERNAME, CMD_PARAM_AUTH_L_USE_KEYSTORE);

        // The password becomes required once a user name is given.
        parser.accepts(
            CMD_PARAM_AUTH_L_CREDS_PASS,
            "[User name and password local authentication]"
                + " Required when not using SA or JKS. The password for the local vCenter Server.")
            .requiredIf(CMD_PARAM_AUTH_L_CREDS_USERNAME).withRequiredArg().ofType(String.class);

        // The keystore type defaults to "PKCS12", so getArguments always gets a type, yet has()
        // reports this option only when it is typed.
        parser.accepts(
            CMD_PARAM_AUTH_L_KS_TYPE,
            "[JKS local authentication] Type of the JKS. The default type is PKCS12.")
            .withRequiredArg().ofType(String.class)
            .defaultsTo("PKCS12");

        // Path, store password, both aliases and key password are each required once the keystore
        // flag is present.
        parser.accepts(
            CMD_PARAM_AUTH_L_KS_PATH, "[JKS local authentication] Path to the JKS.")
            .requiredIf(CMD_PARAM_AUTH_L_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_L_KS_PASS,
            "[JKS local authentication] JKS password.")
            .requiredIf(CMD_PARAM_AUTH_L_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_L_KS_CERT_ALIAS, "[JKS local authentication] Certificate alias.")
            .requiredIf(CMD_PARAM_AUTH_L_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_L_KS_KEY_ALIAS, "[JKS local authentication] Key alias.")
            .requiredIf(CMD_PARAM_AUTH_L_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_L_KS_KEY_PASS, "[JKS local authentication] Key password.")
            .requiredIf(CMD_PARAM_AUTH_L_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        // The SA file path is required only together with the SA flag.
        parser.accepts(
            CMD_PARAM_AUTH_L_SA_PATH,
            "[Service account local authentication] Path to the Service Account file.")
            .requiredIf(CMD_PARAM_AUTH_L_USE_SA).withRequiredArg().ofType(String.class);
    }

    /**
     * Runs after checkConfigArgs, so 'export' here means the command-line export mode. It rejects,
     * in this order: any local login option outside 'export'; user name or password mixed with the
     * keystore or SA flag; keystore details without the keystore flag; and an SA path without the
     * SA flag.
     */
    private static void checkLocalAuthArgs(OptionSet optionSet) {

        boolean isExportCmd = optionSet.has(CMD_PARAM_CONF_EXPORT_CMD);

        boolean useKS = optionSet.has(CMD_PARAM_AUTH_L_USE_KEYSTORE);
        boolean useSA = optionSet.has(CMD_PARAM_AUTH_L_USE_SA);
        boolean credsUsername = optionSet.has(CMD_PARAM_AUTH_L_CREDS_USERNAME);
        boolean credsPass = optionSet.has(CMD_PARAM_AUTH_L_CREDS_PASS);

        boolean ksType = optionSet.has(CMD_PARAM_AUTH_L_KS_TYPE);
        boolean ksPath = optionSet.has(CMD_PARAM_AUTH_L_KS_PATH);
        boolean ksPass = optionSet.has(CMD_PARAM_AUTH_L_KS_PASS);
        boolean ksCertAlias = optionSet.has(CMD_PARAM_AUTH_L_KS_CERT_ALIAS);
        boolean ksKeyAlias = optionSet.has(CMD_PARAM_AUTH_L_KS_KEY_ALIAS);
        boolean ksKeyPass = optionSet.has(CMD_PARAM_AUTH_L_KS_KEY_PASS);

        boolean saPath = optionSet.has(CMD_PARAM_AUTH_L_SA_PATH);

        // For example, importInteractive together with localAuthUseSA fails here.
        if (isExportCmd == false
            && (useKS || useSA || saPath
                || credsUsername || credsPass
                || ksType || ksPath || ksPass || ksCertAlias || ksKeyAlias || ksKeyPass))
        {
            throw new RuntimeException("Options '" + CMD_PARAM_AUTH_L_USE_KEYSTORE + "', '" + CMD_PARAM_AUTH_L_USE_SA
                + "', '" + CMD_PARAM_AUTH_L_CREDS_USERNAME + "', '" + CMD_PARAM_AUTH_L_CREDS_PASS
                + "', '" + CMD_PARAM_AUTH_L_KS_TYPE + "', '" + CMD_PARAM_AUTH_L_KS_PATH
                + "', '" + CMD_PARAM_AUTH_L_KS_PASS + "', '" + CMD_PARAM_AUTH_L_KS_CERT_ALIAS
                + "', '" + CMD_PARAM_AUTH_L_KS_KEY_ALIAS + "' and '" + CMD_PARAM_AUTH_L_KS_KEY_PASS
                + "' are relevant when using 'export' only.");
        }

        if ((useKS || useSA) && (credsUsername || credsPass)) {
            throw new RuntimeException("Options '" + CMD_PARAM_AUTH_L_CREDS_USERNAME + "' and '" + CMD_PARAM_AUTH_L_CREDS_PASS
                + "' cannot be used along with'" + CMD_PARAM_AUTH_L_USE_KEYSTORE + "' or '" + CMD_PARAM_AUTH_L_USE_SA + "'.");
        }
        // Within 'export' the parser already demands a user name, the keystore flag or the SA
        // flag, so when the keystore flag is absent one of the other two is set and any keystore
        // detail is rejected. For example, localAuthUseSA with localAuthSAPath and localAuthKsType
        // fails here.
        if (useKS == false
            && (credsUsername || useSA)
            && (ksType || ksPath || ksPass || ksCertAlias || ksKeyAlias || ksKeyPass))
        {
            throw new RuntimeException("Options '" + CMD_PARAM_AUTH_L_KS_TYPE + "', '" + CMD_PARAM_AUTH_L_KS_PATH
                + "', '" + CMD_PARAM_AUTH_L_KS_PASS + "', '" + CMD_PARAM_AUTH_L_KS_CERT_ALIAS
                + "', '" + CMD_PARAM_AUTH_L_KS_KEY_ALIAS + "' and '" + CMD_PARAM_AUTH_L_KS_KEY_PASS
                + "' can only be used along with'" + CMD_PARAM_AUTH_L_USE_KEYSTORE + "'.");
        }
        // For example, a user name and password together with localAuthSAPath fail here, because
        // the SA path comes without its flag.
        if (useSA == false && saPath) {
            throw new RuntimeException("Option '" + CMD_PARAM_AUTH_L_SA_PATH
                + "' can only be used along with'" + CMD_PARAM_AUTH_L_USE_SA + "'.");
        }
    }

    /**
     * Mirrors addLocalAuthArgs option for option with the remote names, keeping the same
     * registration order for the same reason.
     */
    private static void addRemoteAuthArgs(OptionParser parser) {

        OptionSpecBuilder rUseKeystore = parser.accepts(
            CMD_PARAM_AUTH_R_USE_KEYSTORE,
            "Use to specify whether to use a Java Keystore (JKS) file to log in on the remote site.");

        OptionSpecBuilder rUseSA = parser.accepts(
            CMD_PARAM_AUTH_R_USE_SA,
            "Use to specify whether to use a Service Account file to log in on the remote site.");

        OptionSpecBuilder rUserName = parser.accepts(
            CMD_PARAM_AUTH_R_CREDS_USERNAME,
            "[User name and password remote authentication]"
                + " Required when not using SA or JKS. The user name for the remote vCenter Server.")
            .requiredUnless(
                CMD_PARAM_CONF_EXPORT_INTERACTIVE, CMD_PARAM_CONF_EXPORT_PROPERTIES,
                CMD_PARAM_CONF_IMPORT_INTERACTIVE, CMD_PARAM_CONF_IMPORT_PROPERTIES,
                CMD_PARAM_AUTH_R_USE_KEYSTORE, CMD_PARAM_AUTH_R_USE_SA);
        rUserName.withRequiredArg().ofType(String.class);

        rUseKeystore.requiredUnless(
            CMD_PARAM_CONF_EXPORT_INTERACTIVE, CMD_PARAM_CONF_EXPORT_PROPERTIES,
            CMD_PARAM_CONF_IMPORT_INTERACTIVE, CMD_PARAM_CONF_IMPORT_PROPERTIES,
            CMD_PARAM_AUTH_R_CREDS_USERNAME, CMD_PARAM_AUTH_R_USE_SA);
        rUseSA.requiredUnless(
            CMD_PARAM_CONF_EXPORT_INTERACTIVE, CMD_PARAM_CONF_EXPORT_PROPERTIES,
            CMD_PARAM_CONF_IMPORT_INTERACTIVE, CMD_PARAM_CONF_IMPORT_PROPERTIES,
            CMD_PARAM_AUTH_R_CREDS_USERNAME, CMD_PARAM_AUTH_R_USE_KEYSTORE);

        parser.accepts(
            CMD_PARAM_AUTH_R_CREDS_PASS,
            "[User name and password remote authentication] The password for the vCenter Server.")
            .requiredIf(CMD_PARAM_AUTH_R_CREDS_USERNAME).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_R_KS_TYPE,
            "[JKS remote authentication] Type of the JKS. The default type is PKCS12.")
            .withRequiredArg().ofType(String.class)
            .defaultsTo("PKCS12");

        parser.accepts(
            CMD_PARAM_AUTH_R_KS_PATH, "[JKS remote authentication] Path to the JKS.")
            .requiredIf(CMD_PARAM_AUTH_R_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_R_KS_PASS, "[JKS remote authentication] JKS password.")
            .requiredIf(CMD_PARAM_AUTH_R_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_R_KS_CERT_ALIAS, "[JKS remote authentication] Certificate alias.")
            .requiredIf(CMD_PARAM_AUTH_R_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_R_KS_KEY_ALIAS, "[JKS remote authentication] Key alias.")
            .requiredIf(CMD_PARAM_AUTH_R_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_R_KS_KEY_PASS, "[JKS remote authentication] Key password.")
            .requiredIf(CMD_PARAM_AUTH_R_USE_KEYSTORE).withRequiredArg().ofType(String.class);

        parser.accepts(
            CMD_PARAM_AUTH_R_SA_PATH,
            "[Service account remote authentication] Path to the Service Account file.")
            .requiredIf(CMD_PARAM_AUTH_R_USE_SA).withRequiredArg().ofType(String.class);
    }

    /**
     * Applies the same rules as checkLocalAuthArgs to the remote options. The first check does not
     * list the remote SA path, so that option given alone outside 'export' is caught by the last
     * check instead.
     */
    private static void checkRemoteAuthArgs(OptionSet optionSet) {

        boolean isExportCmd = optionSet.has(CMD_PARAM_CONF_EXPORT_CMD);

        boolean useKS = optionSet.has(CMD_PARAM_AUTH_R_USE_KEYSTORE);
        boolean useSA = optionSet.has(CMD_PARAM_AUTH_R_USE_SA);
        boolean credsUsername = optionSet.has(CMD_PARAM_AUTH_R_CREDS_USERNAME);
        boolean credsPass = optionSet.has(CMD_PARAM_AUTH_R_CREDS_PASS);

        boolean ksType = optionSet.has(CMD_PARAM_AUTH_R_KS_TYPE);
        boolean ksPath = optionSet.has(CMD_PARAM_AUTH_R_KS_PATH);
        boolean ksPass = optionSet.has(CMD_PARAM_AUTH_R_KS_PASS);
        boolean ksCertAlias = optionSet.has(CMD_PARAM_AUTH_R_KS_CERT_ALIAS);
        boolean ksKeyAlias = optionSet.has(CMD_PARAM_AUTH_R_KS_KEY_ALIAS);
        boolean ksKeyPass = optionSet.has(CMD_PARAM_AUTH_R_KS_KEY_PASS);

        boolean saPath = optionSet.has(CMD_PARAM_AUTH_R_SA_PATH);

        if (isExportCmd == false
            && (useKS || useSA
                || credsUsername || credsPass
                || ksType || ksPath || ksPass || ksCertAlias || ksKeyAlias || ksKeyPass))
        {
            throw new RuntimeException("Options '" + CMD_PARAM_AUTH_R_USE_KEYSTORE + "', '" + CMD_PARAM_AUTH_R_USE_SA
                + "', '" + CMD_PARAM_AUTH_R_CREDS_USERNAME + "', '" + CMD_PARAM_AUTH_R_CREDS_PASS
                + "', '" + CMD_PARAM_AUTH_R_KS_TYPE + "', '" + CMD_PARAM_AUTH_R_KS_PATH
                + "', '" + CMD_PARAM_AUTH_R_KS_PASS + "', '" + CMD_PARAM_AUTH_R_KS_CERT_ALIAS
                + "', '" + CMD_PARAM_AUTH_R_KS_KEY_ALIAS + "' and '" + CMD_PARAM_AUTH_R_KS_KEY_PASS
                + "' are relevant when using 'export' only.");
        }

        if ((useKS || useSA) && (credsUsername || credsPass)) {
            throw new RuntimeException("Options '" + CMD_PARAM_AUTH_R_CREDS_USERNAME + "' and '" + CMD_PARAM_AUTH_R_CREDS_PASS
                + "' cannot be used along with'" + CMD_PARAM_AUTH_R_USE_KEYSTORE + "' or '" + CMD_PARAM_AUTH_R_USE_SA + "'.");
        }
        if (useKS == false
            && (credsUsername || useSA)
            && (ksType || ksPath || ksPass || ksCertAlias || ksKeyAlias || ksKeyPass))
        {
            throw new RuntimeException("Options '" + CMD_PARAM_AUTH_R_KS_TYPE + "', '" + CMD_PARAM_AUTH_R_KS_PATH
                + "', '" + CMD_PARAM_AUTH_R_KS_PASS + "', '" + CMD_PARAM_AUTH_R_KS_CERT_ALIAS
                + "', '" + CMD_PARAM_AUTH_R_KS_KEY_ALIAS + "' and '" + CMD_PARAM_AUTH_R_KS_KEY_PASS
                + "' can only be used along with'" + CMD_PARAM_AUTH_R_USE_KEYSTORE + "'.");
        }
        if (useSA == false && saPath) {
            throw new RuntimeException("Option '" + CMD_PARAM_AUTH_R_SA_PATH
                + "' can only be used along with'" + CMD_PARAM_AUTH_R_USE_SA + "'.");
        }
    }

    /**
     * True for importProperties or importInteractive; the check methods use it to decide which
     * option groups are allowed.
     */
    private static boolean isImport(OptionSet optionSet) {
        return optionSet.has(CMD_PARAM_CONF_IMPORT_PROPERTIES)
            || optionSet.has(CMD_PARAM_CONF_IMPORT_INTERACTIVE);
    }

    /**
     * True for either interactive mode, so importInteractive counts both here and in isImport.
     */
    private static boolean isInteractive(OptionSet optionSet) {
        return optionSet.has(CMD_PARAM_CONF_EXPORT_INTERACTIVE)
            || optionSet.has(CMD_PARAM_CONF_IMPORT_INTERACTIVE);
    }
}
