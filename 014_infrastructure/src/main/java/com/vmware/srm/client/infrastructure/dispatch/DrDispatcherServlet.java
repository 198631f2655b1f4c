/*
 * Answers each POST asynchronously. It takes the request name from the path and the topology from
 * the user session, deserializes the body and hands all three to the Dispatcher. Every exception,
 * including those thrown before dispatch, ends as a rejected promise, and its outcome is written
 * as a JSON DrResponseImpl before the async context completes. The dispatcher comes from the
 * registry constructor, or from the default registry in init when the no-argument constructor was
 * used.
 */
package com.vmware.srm.client.infrastructure.dispatch;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrResponseImpl;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.topology.client.Topology;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves POST &lt;mount&gt;/&lt;requestName&gt; (mounted at /dr/data/*, with async support). The
 * body is the handler's input as JSON with its "@type", or empty for none. The answer is a
 * {@link DrResponseImpl}: the handler's result, or a fault for an unknown request, a malformed
 * input, a missing login or a failed handler. The request parameter "serverGuid" picks the SRM
 * server of an SRM handler; without it the local one serves.
 */
public class DrDispatcherServlet extends HttpServlet {

   public static final String SERVER_GUID = "serverGuid";

   private static final long serialVersionUID = 1L;
   private static final Logger LOGGER = LoggerFactory.getLogger(DrDispatcherServlet.class);

   /**
    * Set by a constructor or by init; transient keeps it out of the servlet's serialized form.
    */
   private transient Dispatcher _dispatcher;

   public DrDispatcherServlet() {
   }

   public DrDispatcherServlet(HandlerRegistry registry) {
      _dispatcher = new Dispatcher(registry);
   }

   @Override
   public void init() throws ServletException {
      // Keeps a dispatcher the constructor already set. Loading the default registry may throw
      // IOException, which becomes a ServletException, and the container then does not put the
      // servlet into service.
      if (_dispatcher == null) {
         try {
            _dispatcher = new Dispatcher(HandlerRegistry.getDefault());
         } catch (IOException e) {
            throw new ServletException(e);
         }
      }
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) {
      // The path info starts with '/', so substring(1) drops it; /dr/data/someRequest gives
      // someRequest. Missing path info gives an empty name, which readInput rejects unless a
      // handler is registered under it.
      String requestName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
      AsyncContext async = request.startAsync();
      // A timeout of 0 disables the async timeout, so the request stays open until write completes
      // it.
      async.setTimeout(0);
      Promise<DrData> result;
      try {
         Topology topology = UserSession.getTopology(request);
         if (topology == null) {
            throw new IllegalStateException(L10N.localize("error.notLoggedIn"));
         }
         DrData input = readInput(requestName, request.getInputStream());
         result = _dispatcher.dispatch(topology.getView(), request.getParameter(SERVER_GUID),
               requestName, input);
      } catch (Exception e) {
         // Covers being logged out, an unknown name and malformed input, so each is answered as a
         // fault just like a handler failure.
         result = Promises.reject(e);
      }
      // materialize lets one callback handle both outcomes. The failure branch logs the error with
      // its stack trace, because SLF4J treats a trailing exception as the throwable.
      result.materialize().onSuccess(outcome -> {
         DrResponseImpl answer;
         if (outcome.isSuccessful()) {
            answer = DrResponseImpl.create(outcome.getResult());
         } else {
            LOGGER.warn("Request {} failed.", requestName, outcome.getError());
            answer = DrResponseImpl.fault(DrFaultImpl.from(outcome.getError()));
         }
         write(async, response, answer);
      });
   }

   /** Null for a handler taking no input or an empty body. */
   private DrData readInput(String requestName, InputStream body) throws IOException {
      // Looked up before the body is parsed, so an unknown name fails before any JSON is read.
      Object handler = _dispatcher.getRegistry().getHandler(requestName);
      if (handler == null) {
         throw new Dispatcher.UnknownRequestException(requestName);
      }
      byte[] json = body.readAllBytes();
      // A handler that declares no input types always gets null, whatever the body holds.
      if (HandlerRegistry.getInputTypes(handler).length == 0 || json.length == 0) {
         return null;
      }
      try {
         // Polymorphic read into DrData, where the JSON's type information picks the class. The
         // Dispatcher later checks that class against the handler's input types.
         return SerializationUtil.getMapper().readValue(json, DrData.class);
      } catch (IOException e) {
         // Parse errors become an IllegalArgumentException whose localized message includes the
         // parser's text.
         throw new IllegalArgumentException(
               L10N.localize("error.malformedInput", requestName, e.getMessage()), e);
      }
   }

   private static void write(AsyncContext async, HttpServletResponse response,
         DrResponseImpl answer) {
      try {
         // Serializes before touching the response, so a serialization failure sets only the 500
         // status and no headers.
         byte[] body = SerializationUtil.toByteArray(answer);
         response.setContentType("application/json");
         response.setCharacterEncoding("UTF-8");
         // The length is the byte count of the UTF-8 body, not its character count.
         response.setContentLength(body.length);
         response.getOutputStream().write(body);
      } catch (IOException | RuntimeException e) {
         LOGGER.error("Failed to send the answer.", e);
         response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } finally {
         // In finally, so the request ends even when writing fails; with the timeout disabled,
         // nothing else would end it.
         async.complete();
      }
   }
}
