package examples;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

import com.vmware.srm.client.infrastructure.dispatch.DrDispatcherServlet;
import com.vmware.srm.client.infrastructure.dispatch.DrWsEndpoint;
import com.vmware.srm.client.infrastructure.dispatch.UserSession;
import com.vmware.srm.client.infrastructure.jmx.LoggerManager;
import com.vmware.srm.client.sites.impex.ImpexFileManagerContextListener;
import com.vmware.srm.client.sites.impex.exporter.ImpexFileServlet;
import com.vmware.srm.client.sites.impex.importer.ImpexImportServlet;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.core.TopologyImpl;
import com.vmware.srm.client.topology.impl.init.Config;

/**
 * The H5 host: does for the plug-in what the web client's server does. Logs the user in to the
 * lookup service of site A (and its paired sites) through the topology and serves the plug-in's dispatcher at
 * /dr/data/&lt;requestName&gt;, its web socket at /dr/ws/&lt;requestName&gt;, and the download
 * (GET /dr/impex/export?FILE_GUID=) and upload (POST /dr/impex/import) of import/export files.
 * Options: --lookup host:port (localhost:8443) --user U --password P --port 8080.
 */
public class H5Host {

   public static void main(String[] args) throws Exception {
      Map<String, String> opts = new HashMap<>(Map.of("--lookup", "localhost:8443", "--port", "8080"));
      for (int i = 0; i + 1 < args.length; i += 2) {
         opts.put(args[i], args[i + 1]);
      }
      String[] lookup = opts.get("--lookup").split(":");
      Server server = null;
      try {
         server = start(Config.createLsppUrl(lookup[0], Integer.parseInt(lookup[1])),
               Config.get().getLsppThumbprint(), opts.get("--user"), opts.get("--password"),
               Integer.parseInt(opts.get("--port")));
      } catch (Exception e) {
         // the clients' connection threads would keep the process alive
         System.err.println("Login failed: " + e);
         System.exit(1);
      }
      System.out.println("H5 host on http://localhost:" + opts.get("--port") + "/dr/data/<requestName>");
      if (Config.get().getLoggerManagerEnabled()) {
         LoggerManager.listen(Config.get().getLoggerManagerPort());
      }
      server.join();
   }

   /** Logs the user in and starts the container on the port (0: a free one). */
   public static Server start(URI lsppUrl, String thumbprint, String user, String password, int port)
         throws Exception {
      TopologyImpl topology = new TopologyImpl(lsppUrl, thumbprint);
      SrmServersView view = SyncUtils.getSync(topology.authenticate(user, password));
      // the view built first: its pair nodes check the paired sites' sessions and would drop a login begun meanwhile
      SyncUtils.getSync(view.getAllServers().collect());
      // as the web client's server does in one SSO domain: the user is signed in to the paired sites too
      for (SrmServer srm : SyncUtils.getSync(view.getLocalSrmServers().collect())) {
         SyncUtils.getSync(srm.getPair().thenCompose(pair -> topology.loginPair(pair, user, password)));
      }

      Server server = new Server(port);
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS) {
         {
            // as the web client's container does, the real path of a directory ends in a separator
            _scontext = new Context() {
               @Override
               public String getRealPath(String path) {
                  String real = super.getRealPath(path);
                  return real != null && new File(real).isDirectory() ? real + File.separator : real;
               }
            };
         }
      };
      ServletHolder dispatcher = new ServletHolder(new DrDispatcherServlet());
      dispatcher.setAsyncSupported(true);
      context.addServlet(dispatcher, "/dr/data/*");
      // the web root holds the impex directory of exported and uploaded files
      Path webRoot = Files.createTempDirectory("h5host");
      webRoot.toFile().deleteOnExit();
      Files.createDirectory(webRoot.resolve("impex")).toFile().deleteOnExit();
      context.setResourceBase(webRoot.toString());
      context.addEventListener(new ImpexFileManagerContextListener());
      ServletHolder download = new ServletHolder(new ImpexFileServlet());
      download.setAsyncSupported(true);
      context.addServlet(download, "/dr/impex/export");
      ServletHolder upload = new ServletHolder(new ImpexImportServlet());
      upload.setAsyncSupported(true);
      context.addServlet(upload, "/dr/impex/import");
      UserSession.setTopology(context.getServletContext(), topology);
      WebSocketServerContainerInitializer.configure(context,
            (servletContext, container) -> container.addEndpoint(DrWsEndpoint.config(servletContext)));
      server.setHandler(context);
      server.start();
      return server;
   }
}
