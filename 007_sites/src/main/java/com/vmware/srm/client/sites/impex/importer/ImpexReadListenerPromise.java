/*
 * Connects non-blocking servlet reads to a promise. Whenever the container signals that data is
 * available, the listener copies bytes into the given output stream. The promise completes with no
 * value at end of input, or fails when the container reports an error. The class never closes
 * either stream, so its owner must close them.
 */
package com.vmware.srm.client.sites.impex.importer;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpexReadListenerPromise extends PromiseImpl<Void> implements ReadListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImpexReadListenerPromise.class);

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; a fresh buffer of this size is allocated on every
     * onDataAvailable call.
     */
    private static final int BUFFER_SIZE = 8 * 1024 * 1024;

    private final ServletInputStream _servletInputStream;
    private final OutputStream _outputStream;

    public ImpexReadListenerPromise(
            ServletInputStream servletInputStream, OutputStream outputStream) {
        _servletInputStream = servletInputStream;
        _outputStream = outputStream;
    }

    @Override
    public void onDataAvailable() throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // Reading stops as soon as the stream reports not ready, and the container calls
        // onDataAvailable again when more data arrives.
        while (_servletInputStream.isReady()) {
            int read = _servletInputStream.read(buffer);
            LOGGER.debug("Read {} bytes.", read);
            // A read of -1 marks end of stream, which completes the promise here as well as in
            // onAllDataRead.
            if (read == -1) {
                setResult(null);
                break;
            }
            // Only the first read bytes are written, because a read can fill the buffer only
            // partly.
            _outputStream.write(buffer, 0, read);
        }
    }

    @Override
    public void onAllDataRead() {
        LOGGER.debug("All data read.");
        setResult(null);

    }

    @Override
    public void onError(Throwable t) {
        setError(Exceptions.wrap(t));
    }
}
