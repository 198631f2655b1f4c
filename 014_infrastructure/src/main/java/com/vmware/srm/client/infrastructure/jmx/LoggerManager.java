package com.vmware.srm.client.infrastructure.jmx;

import com.vmware.srm.client.infrastructure.logging.LoggerManagerRequest;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Checks of log-level changes, and the listener that makes them in the running plug-in. */
public class LoggerManager {

   private static final Logger LOGGER = LoggerFactory.getLogger(LoggerManager.class);

   private static final List<String> LEVELS =
         Arrays.asList("OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL");
   private static final Pattern CATEGORY = Pattern.compile("[\\w$-]+(\\.[\\w$-]+)*");

   /**
    * @param category a logger name
    * @param level a log level name, in any case
    * @throws IllegalArgumentException for a malformed category or an unknown level
    */
   public static void validate(String category, String level) {
      if (category == null || !CATEGORY.matcher(category).matches()) {
         throw new IllegalArgumentException("Invalid log category: " + category);
      }
      if (level == null || !LEVELS.contains(level.toUpperCase())) {
         throw new IllegalArgumentException("Invalid log level: " + level + ", expected one of "
               + LEVELS);
      }
   }

   /**
    * Listens on the loopback port (0: a free one) for serialized {@link LoggerManagerRequest}s, one
    * per connection, and sets the level of each request's logger; closing the returned socket
    * stops it.
    */
   public static ServerSocket listen(int port) throws IOException {
      ServerSocket server = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
      Thread thread = new Thread(() -> {
         while (!server.isClosed()) {
            try (Socket socket = server.accept();
                  ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
               in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                     LoggerManagerRequest.class.getName() + ";!*"));
               LoggerManagerRequest request = (LoggerManagerRequest) in.readObject();
               validate(request.getCategory(), request.getLogLevel());
               Configurator.setLevel(request.getCategory(), Level.valueOf(request.getLogLevel()));
               LOGGER.info("Set the level of logger '{}' to {}.", request.getCategory(),
                     request.getLogLevel());
            } catch (Exception e) {
               if (!server.isClosed()) {
                  LOGGER.warn("Failed to serve a logger manager request.", e);
               }
            }
         }
      }, "logger-manager-" + server.getLocalPort());
      thread.setDaemon(true);
      thread.start();
      return server;
   }
}
