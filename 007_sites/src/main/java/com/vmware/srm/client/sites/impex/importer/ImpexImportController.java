/*
 * Receives an uploaded import file over a non-blocking servlet request and writes its bytes to a
 * newly named file on disk. Once the upload is complete, it replies with that file name.
 * createPipeline opens the request input and file output and registers a read listener that copies
 * data between them. It also registers a write listener for the response, then returns a stage
 * that waits on the read listener before serializing and sending the name. Failures while opening
 * streams or registering the read listener come back as error stages instead of being thrown.
 */
package com.vmware.srm.client.sites.impex.importer;

import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.http.AsyncControllerUtils;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.http.WriteListenerPromise;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrResponseImpl;
import com.vmware.srm.client.sites.impex.ImpexFileManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpexImportController extends BaseAsyncController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImpexImportController.class);

    public ImpexImportController(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    @Override
    protected HttpProcessStage createPipeline() {
        final ServletInputStream servletInputStream;
        try {
            servletInputStream = _request.getInputStream();
        } catch (IOException e) {
            return AsyncControllerUtils.createErrorStage(e);
        }

        // The name is fixed before the stream opens, so the file written and the name sent back in
        // the response are the same.
        final String fileName = ImpexFileManager.getUniqueFileName();
        final OutputStream outputStream;
        try {
            outputStream = ImpexFileManager.get().getOutputStream(fileName);
        } catch (IOException e) {
            return AsyncControllerUtils.createErrorStage(e);
        }

        // Save the data from request input stream to disk and notify when finished.
        final ImpexReadListenerPromise readListener =
                new ImpexReadListenerPromise(servletInputStream, outputStream);
        // The file stream is closed only when the read listener succeeds; if the upload fails,
        // this callback does not run.
        readListener.materialize().onSuccess(done -> {
            try {
                outputStream.close();
            } catch (IOException e) {
                LOGGER.error("Failed to close output stream for file: {}", fileName, e);
            }
        });

        // Registering the listener starts the container's read callbacks, so the file output
        // stream must already be open at this point.
        try {
            servletInputStream.setReadListener(readListener);
        } catch (RuntimeException e) {
            // Failing the listener as well lets anything already waiting on it see the same error
            // that the returned stage reports.
            readListener.onError(e);
            return AsyncControllerUtils.createErrorStage(e);
        }

        final ServletOutputStream responseOutputStream;
        try {
            responseOutputStream = _response.getOutputStream();
        } catch (Exception e) {
            // Unlike the earlier steps, a failure to get the response stream is rethrown unchecked
            // rather than turned into an error stage.
            throw Exceptions.getRuntimeException(e);
        }
        final WriteListenerPromise wlp = new WriteListenerPromise(responseOutputStream);
        // The write listener is registered before the pipeline runs, so the send stage can write
        // once the container reports the response ready.
        responseOutputStream.setWriteListener(wlp);

        // When data is received, proceed to sending the response.
        return () -> readListener
                .toStream()
                .flatMap(
                        unused -> Streams.just(
                                createSerializeStage(new StringDrData(fileName), wlp)));
    }

    /**
     * Wraps the data in a DrResponse, serializes it to bytes and returns a stage that sends them
     * through the write listener; if serialization fails, an error stage is returned and nothing
     * is sent.
     */
    private HttpProcessStage createSerializeStage(StringDrData data, WriteListenerPromise wlp) {
        final byte[] toSend;
        try {
            toSend = SerializationUtil.toByteArray(DrResponseImpl.create(data));
        } catch (IOException e) {
            return AsyncControllerUtils.createErrorStage(e);
        }
        return AsyncControllerUtils.createSendStage(toSend, _response, wlp);
    }
}
