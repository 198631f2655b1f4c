/*
 * Holds the shared constants of the import/export command-line tool: the default port and retry
 * settings, the logging context key and error prefix, the process exit codes, and the fixed
 * console messages and prompt templates. Main pulls them all in by static import.
 */
package com.vmware.srm.client.impex;

public class IoConstants {
    /**
     * 443 is the standard HTTPS port.
     */
    public static final int DEFAULT_PORT = 443;
    
    /**
     * Default spacing between retries, paired with the default number of retries below.
     */
    public static final int DELAY_DEFAULT = 10000;
    public static final int MAX_RETRIES_DEFAULT = 5;
    
    /**
     * Main puts the operation id into the logging diagnostic context under this key.
     */
    public static final String DIAGNOSTIC_CONTEXT_OPERATION_ID = "operationID";
    /**
     * Main prepends this to each error message it logs.
     */
    public static final String ERROR_LOG_PREFIX = "ERROR_LOG_PREFIX_";

    /**
     * Main passes one of these to System.exit, with zero for success and one nonzero code for each
     * stage that can fail. The values must stay distinct, or two failure stages would report the
     * same status.
     */
    public static final int EXIT_CODE_SUCCESS = 0;
    public static final int EXIT_CODE_ARGS = 1;
    public static final int EXIT_CODE_PROPERTIES = 2;
    public static final int EXIT_CODE_CREATE_TOPOLOGY = 3;
    public static final int EXIT_CODE_SELECT_PAIR_SRM = 4;
    public static final int EXIT_CODE_COLLECT_DATA = 5;
    public static final int EXIT_CODE_TASK_FAILED = 6;
    public static final int EXIT_CODE_INTERRUPTED = 7;
    public static final int EXIT_CODE_EXPORT = 8;
    public static final int EXIT_CODE_IMPORT = 9;
    public static final int EXIT_CODE_RUN_TASK = 10;
    public static final int EXIT_CODE_IMPORT_FILE = 11;
    public static final int EXIT_CODE_PASSWORD_EXPIRED = 12;
    
    /**
     * PKCS12 is the standard portable keystore format that Java's KeyStore can load.
     */
    public static final String DEFAULT_KEYSTORE_TYPE = "PKCS12";

    public static final String COPYRIGHT = "***Copyright (c) 2018-2023 Acme Systems, Inc. All rights reserved.***";
    /**
     * The %s in these questions is filled by String.format with the host being logged in to.
     */
    public static final String USE_KEYSTORE_TO_AUTH_QUESTION = "Use Java keystore to log in on %s?";
    public static final String USE_SA_TO_AUTH_QUESTION = "Use Service Account to log in on %s?";
    public static final String CONNECTING = "Establishing connection...";
    /**
     * This template takes two placeholders in a fixed order: host first, then thumbprint.
     */
    public static final String ACCEPT_THUMBPRINT_QUESTION =
        "Host %s has untrusted certificate with SHA-1 Thumbprint: %s .\nAccept thumbprint?";
    public static final String EXPORT_STARTING = "Starting export...";
    public static final String EXPORT_ENDED = "Export ended successfully.";
    /**
     * Each message ending in "Error: " gets the exception text appended. The matching EMPTY
     * variant is used instead when that text is empty, so the user never sees a dangling "Error:
     * ".
     */
    public static final String EXPORT_ENDED_WITH_ERROR = "Export ended with errors, check log for more information. Error: ";
    public static final String EXPORT_ENDED_WITH_EMPTY_ERROR = "Export ended with errors, check log for more information.";
    public static final String IMPORT_ENDED = "Import ended successfully.";
    public static final String IMPORT_ENDED_WITH_ERROR = "Import ended with errors, check log for more information. Error: ";
    public static final String IMPORT_ENDED_WITH_EMPTY_ERROR = "Import ended with errors, check log for more information.";
    public static final String COLLECTING_DATA = "Collecting data...";
    public static final String INVALID_CREDENTIALS = "Invalid credentials.";
    public static final String INVALID_KEYSTORE = "Invalid certificate or key.";
    public static final String NO_SRM_FOUND = "No SRM servers available.";
    public static final String FILE_WRITE_STARTED = "Writing to file started.";
    /**
     * This template takes two placeholders: the file name first, then the error text.
     */
    public static final String FILE_WRITE_ERROR = "Error writing to the file %s, error: %s.";
    public static final String FILE_WRITE_ENDED = "Writing to file finished.";
    public static final String FILE_READ_STARTED = "Reading file...";
    public static final String FILE_READ_ENDED = "Reading file done.";
    public static final String AM_IMPORT_QUESTION = "Do you want to import array manager '%s' ?";
    public static final String AM_CREATE_STARTED = "Creating array manager '%s'...";
    public static final String AM_CREATE_ERROR = "Could not create array manager '%s'. Reason: %s";
    public static final String AM_CREATE_DONE = "Array manager '%s' created successfully.";
    public static final String AM_CREATE_ALL_ERROR = "Unable to create array managers, error: ";
    /**
     * The embedded newline prints this message as two console lines.
     */
    public static final String AM_CREATE_ALL_DONE_ADDING_ARRAY_PAIRS = "Done creating array managers.\nAdding array pairs and starting discover devices...";
    public static final String AM_ADD_PAIRS_DISC_DEVICES_ERROR = "Unable to add array pairs or discover devices, error: ";
    public static final String AM_ADD_PAIRS_DISC_DEVICES_DONE = "Adding pairs and discover devices are done.";
}
