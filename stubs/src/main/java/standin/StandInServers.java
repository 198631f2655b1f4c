/*
 * Stand-in servers: the process that serves the two paired sites A and B on loopback HTTPS ports,
 * each built by World, A under the host name localhost and B under 127.0.0.1 (callers that key
 * servers by host name tell them apart). Options: --portA (8443) --portB (9443) --user --password;
 * it prints them at start. Tests start it in-process with start(0, 0, ...) and read the ports from the sites.
 */
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class StandInServers {

   public static final String DEFAULT_USER = "administrator@vsphere.local";
   public static final String DEFAULT_PASSWORD = "Admin!23";

   private final Site _siteA;
   private final Site _siteB;

   private StandInServers(String user, String password) {
      _siteA = new Site("A", "localhost", user, password);
      _siteB = new Site("B", "127.0.0.1", user, password);
      World.build(_siteA);
      World.build(_siteB);
   }

   /** Builds and starts both sites; a port of 0 takes a free one. */
   public static StandInServers start(int portA, int portB, String user, String password) throws IOException {
      StandInServers servers = new StandInServers(user, password);
      servers._siteA.start(portA);
      servers._siteB.start(portB);
      World.connect(servers._siteA, servers._siteB);
      return servers;
   }

   public Site siteA() {
      return _siteA;
   }

   public Site siteB() {
      return _siteB;
   }

   public void stop() {
      _siteA.stop();
      _siteB.stop();
   }

   public static void main(String[] args) throws Exception {
      Map<String, String> options = new HashMap<>();
      for (int i = 0; i + 1 < args.length; i += 2) {
         options.put(args[i], args[i + 1]);
      }
      StandInServers servers = start(Integer.parseInt(options.getOrDefault("--portA", "8443")),
            Integer.parseInt(options.getOrDefault("--portB", "9443")),
            options.getOrDefault("--user", DEFAULT_USER), options.getOrDefault("--password", DEFAULT_PASSWORD));
      System.out.println("Stand-in servers: site A on " + servers._siteA.url("/") + ", site B on "
            + servers._siteB.url("/"));
      System.out.println("user: " + servers._siteA.user() + ", password: " + servers._siteA.password());
      Thread.currentThread().join();
   }
}
