/*
 * Streams a previously exported file back to an HTTP client without blocking. createPipeline opens
 * the response output stream and the file's input stream from ImpexFileManager, and returns an
 * error stage if either cannot be opened. It then sets an XML content type and registers an
 * ImpexWriteListenerPromise as the write listener, so the file is copied whenever the container
 * reports the output ready. The returned stage finishes when that promise does, and the input
 * stream is closed after a successful copy.
 */
package com.vmware.srm.client.sites.impex.exporter;

import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.http.AsyncControllerUtils;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController;
import com.vmware.srm.client.sites.impex.ImpexFileManager;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpexFileController extends BaseAsyncController {

   private static final Logger LOGGER = LoggerFactory.getLogger(ImpexFileController.class);

   /**
    * File name from ImpexFileServlet, which checks it before building this controller.
    */
   private final String _fileName;

   public ImpexFileController(HttpServletRequest request, HttpServletResponse response, String fileName) {
      super(request, response);
      _fileName = fileName;
   }

   @Override
   protected HttpProcessStage createPipeline() {

      final ServletOutputStream servletOutputStream;
      try {
         servletOutputStream = _response.getOutputStream();
      } catch (IOException e) {
         return AsyncControllerUtils.createErrorStage(e);
      }
      final InputStream inputStream;
      try {
         inputStream = ImpexFileManager.get().getInputStream(_fileName);
      } catch (IOException e) {
         return AsyncControllerUtils.createErrorStage(e);
      }
      // Set before the listener is registered, because headers cannot change once response bytes
      // are committed.
      _response.addHeader("Content-type", "text/xml");
      final ImpexWriteListenerPromise iwlp = new ImpexWriteListenerPromise(inputStream, servletOutputStream);
      // Runs only on success; the failure paths do not close the input stream here.
      iwlp.materialize().onSuccess(done -> {
         try {
            inputStream.close();
         } catch (IOException e) {
            LOGGER.error("Failed to close input stream for file: {}", _fileName, e);
         }
      });
      try {
         servletOutputStream.setWriteListener(iwlp);
      }
      catch (RuntimeException e) {
         // Complete the promise with the error so that the input stream gets closed.
         iwlp.onError(e);
         return AsyncControllerUtils.createErrorStage(e);
      }
      // The resulting stream carries no items: flatMap to empty drops the Void value and keeps
      // only completion or error.
      return () -> iwlp.toStream().flatMap(unused -> Streams.empty());
   }
}
