/*
 * Reads one line of input, such as a password, through a helper created by a shared wrapper. When
 * a system console exists, the console reads the line with echo turned off. Otherwise the helper
 * prints the prompt and reads a line from standard input. `prompt` reads on the caller's thread.
 * `promptAsync` runs the same read on a dispatcher and completes a promise with the line or with
 * any exception thrown.
 */
package com.vmware.srm.client.h5config.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.AsyncDispatcherImpl;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class PasswordPrompt {

    private interface IOHelper {
        String readline(String prompt) throws IOException;
    }

    private static final class ConsoleIOHelper implements IOHelper {
        private final Console _console;

        ConsoleIOHelper(Console console) {
            Validate.notNull(console, "console");
            _console = console;
        }

        @Override
        public String readline(String prompt) {
            return new String(_console.readPassword(prompt));
        }
    }

    private static final class StdIOHelper implements IOHelper {
        private final BufferedReader _reader = new BufferedReader(new InputStreamReader(System.in));

        @Override
        public String readline(String prompt) throws IOException {
            // A null or empty prompt prints nothing; otherwise the prompt goes on its own line
            // before input is read.
            if (StringUtils.isNotEmpty(prompt)) {
                System.out.println(prompt);
            }
            // The reader stays open, so System.in and any buffered lines remain available to a
            // later prompt through this helper.
            return _reader.readLine();
        }
    }

    private static final AsyncDispatcherImpl DISPATCH = new AsyncDispatcherImpl();
    private static final ExecuteOnceOpWrapper<IOHelper> IO_WRAPPER =
            new ExecuteOnceOpWrapper<>(PasswordPrompt::createIOHelper);

    private static IOHelper createIOHelper() {
        // `System.console()` returns null when the JVM has no interactive terminal, for example
        // when input or output is redirected.
        Console console = System.console();
        if (console == null) {
            return new StdIOHelper();
        }
        return new ConsoleIOHelper(console);
    }

    public static Promise<String> promptAsync(String promptMsg) {
        PromiseImpl<String> result = new PromiseImpl<>();
        DISPATCH.dispatch(
                () -> {
                    try {
                        // Failures while getting the helper or while reading are caught and set as
                        // the promise's error, so callers see them through the promise and not as
                        // a thrown exception.
                        IOHelper helper = IO_WRAPPER.invoke().get();
                        result.setResult(helper.readline(promptMsg));
                    } catch (Exception e) {
                        result.setError(e);
                    }
                }
        );
        return result;
    }

    public static String prompt(String promptMsg) throws IOException {
        // This call blocks the calling thread until a line is read or the read throws.
        IOHelper helper = IO_WRAPPER.invoke().get();
        return helper.readline(promptMsg);
    }
}
