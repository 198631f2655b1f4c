package examples;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.topology.impl.init.Config;

import standin.StandInServers;
import standin.Sts;
import standin.World;

/** Stand-in sites A and B on free ports and an H5 host logged in to site A, for the job tests. */
public final class HostFixture implements AutoCloseable {

   public final StandInServers servers;
   public final Server host;

   public HostFixture() throws Exception {
      servers = StandInServers.start(0, 0, StandInServers.DEFAULT_USER, StandInServers.DEFAULT_PASSWORD);
      host = H5Host.start(Config.createLsppUrl("localhost", servers.siteA().port()),
            Sts.thumbprint(Sts.tlsCertificate()), StandInServers.DEFAULT_USER,
            StandInServers.DEFAULT_PASSWORD, 0);
   }

   @Override
   public void close() throws Exception {
      host.stop();
      servers.stop();
   }

   /** The guid of site A's (true) or site B's SRM. */
   public String srmGuid(boolean siteA) {
      return (siteA ? servers.siteA() : servers.siteB()).guid(World.SRM);
   }

   /** Posts the JSON body (may be empty) to /dr/data/&lt;request&gt; and answers the body of the answer. */
   public String postRaw(String request, String body) throws Exception {
      int port = ((ServerConnector) host.getConnectors()[0]).getLocalPort();
      HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/dr/data/" + request)
            .openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
         out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /** Posts the JSON body and answers the parsed envelope ({"data": ...} or {"error": ...}). */
   public JsonNode post(String request, String body) throws Exception {
      return SerializationUtil.getMapper().readTree(postRaw(request, body));
   }

   /** Posts and answers the envelope's data, or fails with its error. */
   public JsonNode data(String request, String body) throws Exception {
      JsonNode answer = post(request, body);
      if (answer.has("error")) {
         throw new AssertionError(request + " failed: " + answer.get("error"));
      }
      return answer.get("data");
   }

   /** Polls the managed task (the data of a handler's answer) until it ends and answers its info. */
   public JsonNode waitForManagedTask(JsonNode task) throws Exception {
      JsonNode info;
      do {
         Thread.sleep(50);
         info = data("getManagedTask", SerializationUtil.getMapper().writeValueAsString(task));
      } while ("running".equals(info.get("state").asText()));
      return info;
   }

   /** The JSON of a MoRefData. */
   public static String moRef(String type, String value, String serverGuid) {
      return "{\"@type\":\"com.vmware.srm.client.infrastructure.commonData.MoRefData\",\"type\":\"" + type
            + "\",\"value\":\"" + value + "\",\"serverGuid\":\"" + serverGuid + "\"}";
   }
}
