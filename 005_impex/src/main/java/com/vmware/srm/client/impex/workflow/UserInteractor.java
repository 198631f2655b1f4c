package com.vmware.srm.client.impex.workflow;

import com.vmware.srm.client.impex.tool.io.CmdInputWR;
import com.vmware.srm.client.impex.tool.io.ConsoleIOHelper;
import com.vmware.srm.client.impex.tool.io.ConsoleInputWR;
import com.vmware.srm.client.impex.tool.io.FileInputWR;
import com.vmware.srm.client.impex.tool.io.IOHelper;
import com.vmware.srm.client.impex.tool.io.InputWaiterRequester;
import com.vmware.srm.client.impex.tool.io.StandardIOHelper;
import com.vmware.srm.client.impex.tool.io.args.Arguments;
import com.vmware.srm.client.impex.tool.io.data.UserInputProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;

/**
 * Thread safe singleton utility wrapper class for input-waiters.
 * Initialization methods are mutually exclusive - any follow up
 * attempt will result in an {@link IllegalStateException}.
 */
public class UserInteractor {
    /**
     * Set at most once through compareAndSet. A second init from any thread throws
     * IllegalStateException, and nothing ever resets it.
     */
    private static final AtomicReference<InputWaiterRequester> INPUT_WR_INSTANCE = new AtomicReference<>();
    /**
     * Chosen once when the class loads: the system Console when one is attached, otherwise plain
     * standard input and output.
     */
    private static final IOHelper IO_HELPER = System.console() == null
            ? new StandardIOHelper(System.in, System.out) : new ConsoleIOHelper(System.console());

    /**
     * Initializes the input-waiters-requester singleton instance, user input is taken
     * from standard input, would log on the standard output. Command line arguments
     * are expected to be used when prompting for server data.
     */
    public static void initFromStdInUsingCmdArgs(final Arguments arguments) {
        if (!INPUT_WR_INSTANCE.compareAndSet(null, new CmdInputWR(IO_HELPER, arguments))) {
            throw new IllegalStateException("InputWaiterRequester is already initialized.");
        }
    }

    /**
     * Initializes the input-waiters-requester singleton instance, user input is taken
     * from standard input, would log on the standard output.
     */
    public static void initFromStdIn() {
        if (!INPUT_WR_INSTANCE.compareAndSet(null, new ConsoleInputWR(IO_HELPER))) {
            throw new IllegalStateException("InputWaiterRequester is already initialized.");
        }
    }

    /**
     * Initializes the input-waiters-requester singleton instance,
     * fetches server data from provided properties file, would
     * log on the standard output.
     */
    public static void initFromFile(final String propertiesFilePath) throws IOException,
            UserInputProperties.InvalidPropertyException {
        // The file is loaded before compareAndSet. A read or property error is thrown and the
        // instance stays unset.
        if (!INPUT_WR_INSTANCE.compareAndSet(null, new FileInputWR(IO_HELPER, loadFile(propertiesFilePath)))) {
            throw new IllegalStateException("InputWaiterRequester is already initialized.");
        }
    }

    /**
     * Provides access to the io helper.
     *
     * @return the io helper.
     */
    public static IOHelper getIoHelper() {
        return IO_HELPER;
    }

    /**
     * Provides access to the input waiter.
     *
     * @return the input waiter.
     *
     * @throws IllegalArgumentException if it was not initialized
     */
    public static InputWaiterRequester getInputWaiter() {
        final InputWaiterRequester inputRW = INPUT_WR_INSTANCE.get();
        // Throws IllegalArgumentException when no init method has been called yet.
        Validate.notNull(inputRW, "InputWaiterRequester");
        return inputRW;
    }

    private static UserInputProperties loadFile(final String propertiesFilePath)
            throws IOException, UserInputProperties.InvalidPropertyException {
        // A null or empty path is rejected with IllegalArgumentException.
        Validate.notEmpty(propertiesFilePath);
        final Properties properties = new Properties();
        try (InputStream input = new FileInputStream(new File(propertiesFilePath))) {
            // Read as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream) would
            // assume.
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        return new UserInputProperties(properties);
    }

}
