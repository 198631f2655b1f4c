package com.vmware.srm.client.infrastructure.http;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a request asynchronously as a pipeline of stages: each stage yields the stages that
 * follow it. When all stages are done the request completes; a failed stage answers an error.
 */
public abstract class BaseAsyncController {

   /** One step of the pipeline; its stream yields the next steps. */
   @FunctionalInterface
   public interface HttpProcessStage {
      Stream<HttpProcessStage> process();
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(BaseAsyncController.class);

   protected final HttpServletRequest _request;
   protected final HttpServletResponse _response;

   protected BaseAsyncController(HttpServletRequest request, HttpServletResponse response) {
      _request = request;
      _response = response;
   }

   protected abstract HttpProcessStage createPipeline();

   /** Starts without a time limit. */
   public void start() {
      start(0);
   }

   /** @param timeoutMillis the time limit of the request, 0 for none */
   public void start(long timeoutMillis) {
      AsyncContext async = _request.startAsync();
      async.setTimeout(timeoutMillis);
      Promise<Void> done;
      try {
         done = run(createPipeline());
      } catch (RuntimeException e) {
         done = Promises.reject(e);
      }
      done.materialize().onSuccess(result -> {
         if (!result.isSuccessful()) {
            LOGGER.error("Request {} failed.", _request.getRequestURI(), result.getError());
            sendError(result.getError());
         }
         async.complete();
      });
   }

   private static Promise<Void> run(HttpProcessStage stage) {
      return stage.process().flatMap(BaseAsyncController::run).reduce(null, (a, b) -> null);
   }

   private void sendError(Exception error) {
      if (!_response.isCommitted()) {
         try {
            _response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                  error.getLocalizedMessage());
         } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to send the error.", e);
         }
      }
   }
}
