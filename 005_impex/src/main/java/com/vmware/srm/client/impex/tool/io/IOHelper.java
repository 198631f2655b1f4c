/*
 * Line-based text I/O: write a line, read a prompted line, or read a password.
 */
package com.vmware.srm.client.impex.tool.io;

public interface IOHelper
{
    void writeln(String message);

    String readln(String message);

    String readPass(String message);

    default String readln()
    {
        return readln("");
    }
}
