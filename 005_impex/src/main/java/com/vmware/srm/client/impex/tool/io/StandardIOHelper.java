/*
 * IOHelper over a UTF-8 reader and a print stream. Every message is both logged and printed. A
 * prompt is printed without a newline and flushed before a line is read. Answers are logged, but
 * not those read by readPass.
 */
package com.vmware.srm.client.impex.tool.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes through plain streams, for when no console is attached (input from a pipe or
 * a file). Passwords are read like other lines, without hiding them.
 */
public class StandardIOHelper implements IOHelper
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StandardIOHelper.class);

    private final BufferedReader _in;
    private final PrintStream _out;

    public StandardIOHelper(InputStream in, PrintStream out)
    {
        // Input is decoded as UTF-8 whatever the platform's default charset.
        _in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        _out = out;
    }

    @Override
    public void writeln(String message)
    {
        LOGGER.info(message);
        _out.println(message);
    }

    @Override
    public String readln(String message)
    {
        LOGGER.info(message);
        String input = read(message);
        // Ordinary answers are logged; readPass skips this step so passwords stay out of the log.
        LOGGER.info("Input: " + input);
        return input;
    }

    @Override
    public String readPass(String message)
    {
        LOGGER.info(message);
        return read(message);
    }

    private String read(String message)
    {
        _out.print(message);
        // print adds no newline, so the flush is what makes the prompt visible before readLine
        // blocks.
        _out.flush();
        try {
            // Returns null at the end of input, for example when a piped file has no more lines,
            // and that null goes back to the caller.
            return _in.readLine();
        } catch (IOException e) {
            // Wrapped unchecked because these methods declare no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
