/*
 * Starts an embedded Jetty server on a free port with the dispatcher servlet under /dr/data/,
 * posts JSON bodies over HTTP and checks the JSON answers. The topology, its view and the SRM
 * servers are JDK proxies that answer a few methods by name and null for every other one. The
 * tests cover a plain answer, faults for an unknown request and for malformed input, one handler
 * dispatching to another, choosing the SRM server by guid or the local one, and polling a managed
 * task until it ends.
 */
package com.vmware.srm.client.infrastructure.dispatch;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DrDispatcherServletTest {

   /** Answers its input in upper case. */
   @DrInputType(StringDrData.class)
   public static class EchoHandler implements FreeRequestHandler {
      @Override
      public Promise<StringDrData> handle(DrData input, FreeRequestContext context) {
         // The cast relies on the input being a StringDrData, as the annotation declares; abc
         // comes back as ABC.
         return Promises.resolve(new StringDrData(((StringDrData) input).getValue().toUpperCase()));
      }
   }

   /** Answers what testEcho answers. */
   @DrInputType(StringDrData.class)
   public static class RelayHandler implements FreeRequestHandler {
      @Override
      public Promise<DrData> handle(DrData input, FreeRequestContext context) {
         // Goes back through the dispatcher by request name rather than calling EchoHandler, so
         // xyz is answered as XYZ only if nested dispatch works.
         return context.dispatch("testEcho", input);
      }
   }

   /** Answers a managed task that ends with its input. */
   @DrInputType(StringDrData.class)
   public static class TaskHandler implements FreeRequestHandler {
      @Override
      public Promise<MoRefData> handle(DrData input, FreeRequestContext context) {
         // The task resolves with the input only after a delay, so it is still running for a while
         // and its reader has to poll.
         return Promises.resolve(new MoRefData(TaskUtil.toManagedTask(
               () -> Promises.createDelayedPromise(50, input))));
      }
   }

   /** Answers the guid of its SRM server. */
   @DrInputType
   public static class SrmGuidHandler implements SrmRequestHandler {
      @Override
      public Promise<StringDrData> handle(DrData input, SrmRequestContext context) {
         // The guid is that of the server the dispatcher put into the context: g2 for
         // serverGuid=g2, or local from getLocalSrmServers without it.
         return Promises.resolve(new StringDrData(context.<SrmServer>extServer().guid()));
      }
   }

   private static Server _server;
   /**
    * Ends with a slash, so a request name and query can be appended directly.
    */
   private static String _url;

   @BeforeClass
   public static void start() throws Exception {
      // Port 0 lets Jetty bind any free port; the real one is read from the connector after start.
      _server = new Server(0);
      ServletContextHandler context = new ServletContextHandler();
      ServletHolder holder = new ServletHolder(new DrDispatcherServlet(
            new HandlerRegistry(DrDispatcherServletTest.class.getClassLoader())));
      holder.setAsyncSupported(true);
      context.addServlet(holder, "/dr/data/*");
      // getSrmBy answers a server with the requested guid and getLocalSrmServers a single server
      // named local; any other method answers null.
      SrmServersView view = (SrmServersView) Proxy.newProxyInstance(
            SrmServersView.class.getClassLoader(), new Class<?>[] {SrmServersView.class},
            (proxy, method, args) -> "getSrmBy".equals(method.getName())
                  ? Promises.resolve(srm((String) args[0]))
                  : "getLocalSrmServers".equals(method.getName()) ? Streams.just(srm("local")) : null);
      // The topology proxy is attached to the servlet context before the server starts; getView
      // gives the view above.
      UserSession.setTopology(context.getServletContext(), (Topology) Proxy.newProxyInstance(
            Topology.class.getClassLoader(), new Class<?>[] {Topology.class},
            (proxy, method, args) -> "getView".equals(method.getName()) ? view : null));
      _server.setHandler(context);
      _server.start();
      _url = "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort()
            + "/dr/data/";
   }

   private static SrmServer srm(String guid) {
      // getPair resolves to null, so every such server counts as unpaired.
      return (SrmServer) Proxy.newProxyInstance(SrmServer.class.getClassLoader(),
            new Class<?>[] {SrmServer.class}, (proxy, method, args) -> "guid".equals(method.getName())
                  ? guid : "getPair".equals(method.getName()) ? Promises.resolve(null) : null);
   }

   @AfterClass
   public static void stop() throws Exception {
      _server.stop();
   }

   /**
    * HttpURLConnection throws from getInputStream on an error status, so these tests can read a
    * fault only when it is answered with a success status.
    */
   private static JsonNode post(String requestName, String json) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(_url + requestName)
            .openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
         out.write(json.getBytes(StandardCharsets.UTF_8));
      }
      try (InputStream in = connection.getInputStream()) {
         return SerializationUtil.getMapper().readTree(in);
      }
   }

   private static String string(String value) {
      // The @type field names the class to deserialize; value is inserted as is, so it must not
      // contain quotes or backslashes.
      return "{\"@type\": \"" + StringDrData.class.getName() + "\", \"value\": \"" + value + "\"}";
   }

   @Test
   public void answersRegisteredRequest() throws Exception {
      JsonNode answer = post("testEcho", string("abc"));
      assertEquals(StringDrData.class.getName(), answer.at("/data/@type").asText());
      assertEquals("ABC", answer.at("/data/value").asText());
   }

   @Test
   public void unknownRequestAnswersFault() throws Exception {
      assertEquals("Unknown request: noSuchRequest.",
            post("noSuchRequest", string("abc")).at("/error/message").asText());
   }

   @Test
   public void malformedInputAnswersFault() throws Exception {
      // The body stops after the colon, so parsing fails and the fault carries the short exception
      // name with no data member.
      JsonNode answer = post("testEcho", "{\"value\": ");
      assertEquals("IllegalArgumentException", answer.at("/error/faultType").asText());
      // path, unlike get, yields a missing node rather than null, so absence can be checked
      // directly.
      assertEquals(true, answer.path("data").isMissingNode());
   }

   @Test
   public void dispatchedHandlerResultIsAnswered() throws Exception {
      assertEquals("XYZ", post("testRelay", string("xyz")).at("/data/value").asText());
   }

   @Test
   public void srmHandlerRunsOnNamedOrLocalServer() throws Exception {
      assertEquals("g2", post("testSrm?serverGuid=g2", "").at("/data/value").asText());
      assertEquals("local", post("testSrm", "").at("/data/value").asText());
   }

   @Test
   public void managedTaskResultIsReadBack() throws Exception {
      // data holds the task reference, which is posted back unchanged as the input of
      // getManagedTask.
      JsonNode task = post("testTask", string("done")).get("data");
      JsonNode info;
      // Sleeps 20 ms before each poll until the state leaves running; the loop itself sets no
      // limit on the wait.
      do {
         Thread.sleep(20);
         info = post("getManagedTask", SerializationUtil.getMapper().writeValueAsString(task))
               .get("data");
      } while ("running".equals(info.get("state").asText()));
      assertEquals("success", info.get("state").asText());
      assertEquals("done", info.at("/result/value").asText());
   }
}
