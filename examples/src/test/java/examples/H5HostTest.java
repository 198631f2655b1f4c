package examples;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.srm.client.topology.impl.init.Config;

import standin.StandInServers;
import standin.Sts;
import standin.World;

/** The H5 host logged in to stand-in site A answers the plug-in's requests. */
public class H5HostTest {

   private static StandInServers _servers;
   private static Server _host;

   @BeforeClass
   public static void start() throws Exception {
      _servers = StandInServers.start(0, 0, StandInServers.DEFAULT_USER, StandInServers.DEFAULT_PASSWORD);
      _host = H5Host.start(Config.createLsppUrl("localhost", _servers.siteA().port()),
            Sts.thumbprint(Sts.tlsCertificate()), StandInServers.DEFAULT_USER,
            StandInServers.DEFAULT_PASSWORD, 0);
   }

   @AfterClass
   public static void stop() throws Exception {
      _host.stop();
      _servers.stop();
   }

   static String post(String requestName, String body) throws Exception {
      int port = ((ServerConnector) _host.getConnectors()[0]).getLocalPort();
      HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/dr/data/" + requestName)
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

   @Test
   public void answersTheSiteNamesOfTheSrmPair() throws Exception {
      String srm = "{\"@type\":\"com.vmware.srm.client.infrastructure.commonData.MoRefData\","
            + "\"type\":\"DrServiceInstance\",\"value\":\"DrServiceInstance\",\"serverGuid\":\""
            + _servers.siteA().guid(World.SRM) + "\"}";
      String answer = post("getSrmSiteNames", srm);
      assertTrue(answer, answer.contains("\"localSiteName\":\"Site-A\"") && answer.contains("\"remoteSiteName\":\"Site-B\""));
   }
}
