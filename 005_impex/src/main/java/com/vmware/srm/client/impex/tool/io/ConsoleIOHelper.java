/*
 * Writes and reads through a java.io.Console and logs each prompt and written line through SLF4J.
 * Typed lines are logged as well, but passwords are not.
 */
package com.vmware.srm.client.impex.tool.io;

import java.io.Console;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleIOHelper implements IOHelper
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleIOHelper.class);

    private final Console _console;

    public ConsoleIOHelper(Console console)
    {
        _console = console;
    }

    @Override
    public void writeln(String message)
    {
        LOGGER.info(message);
        _console.writer().println(message);
    }

    @Override
    public String readln(String message)
    {
        LOGGER.info(message);
        write(message);
        String input = _console.readLine();
        LOGGER.info("Input: " + input);
        return input;
    }

    @Override
    public String readPass(String message)
    {
        LOGGER.info(message);
        write(message);
        return new String(_console.readPassword());
    }

    /**
     * Writes without a newline and flushes, so the prompt appears before the read blocks on the
     * same line.
     */
    private void write(String message)
    {
        _console.writer().write(message);
        _console.writer().flush();
    }
}
