/*
 * Changes a logging category's level in another process by sending a serialized
 * `LoggerManagerRequest` over a loopback TCP socket to the port given in the run context.
 * `execute` wraps the blocking send in a promise that resolves to null.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.infrastructure.logging.LoggerManagerRequest;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SetLogLevelCommand implements Command<Void> {

    @Override
    public Promise<Void> execute(RunContext rc) {
        return Promises.from(
                () -> {
                    sendRequest(rc.loggerManagerPort, rc.logCategory, rc.logLevel);
                    return null;
                }
        );
    }

    private void sendRequest(int port, String category, String level) throws IOException {
        LoggerManagerRequest request = new LoggerManagerRequest();
        request.setCategory(category);
        request.setLogLevel(level);

        // Only the loopback address is used, so the listener must run on the same machine.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // Closing the object stream flushes the buffered bytes, so the request is fully written
        // before the socket is closed.
        try (ObjectOutputStream oos =
                     new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            oos.writeObject(request);
        } finally {
            // The socket is closed even when creating the stream or writing the request throws;
            // closing a socket that is already closed has no effect.
            socket.close();
        }
    }
}
