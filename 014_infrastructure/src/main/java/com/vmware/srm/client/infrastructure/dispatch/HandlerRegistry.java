package com.vmware.srm.client.infrastructure.dispatch;

import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request handlers by name, from every META-INF/dr-handlers.properties on the class path
 * (lines requestName=fully.qualified.HandlerClass). A handler is created on its first use with its
 * no-argument constructor and then shared by all requests.
 */
public class HandlerRegistry {

   public static final String RESOURCE = "META-INF/dr-handlers.properties";

   private static final Logger LOGGER = LoggerFactory.getLogger(HandlerRegistry.class);
   private static HandlerRegistry _default;

   private final ClassLoader _loader;
   private final Map<String, String> _classNames = new HashMap<>();
   private final Map<String, Object> _handlers = new ConcurrentHashMap<>();

   /** @throws IllegalStateException when two files register the same name */
   public HandlerRegistry(ClassLoader loader) throws IOException {
      _loader = loader;
      Enumeration<URL> files = loader.getResources(RESOURCE);
      while (files.hasMoreElements()) {
         URL file = files.nextElement();
         Properties names = new Properties();
         try (InputStream in = file.openStream()) {
            names.load(in);
         }
         for (String name : names.stringPropertyNames()) {
            String className = names.getProperty(name).trim();
            String previous = _classNames.put(name, className);
            if (previous != null && !previous.equals(className)) {
               throw new IllegalStateException("Request " + name + " registered twice: "
                     + previous + ", " + className);
            }
         }
         LOGGER.info("Loaded request handlers from {}.", file);
      }
   }

   /** The registry of the class path this class was loaded from. */
   public static synchronized HandlerRegistry getDefault() throws IOException {
      if (_default == null) {
         _default = new HandlerRegistry(HandlerRegistry.class.getClassLoader());
      }
      return _default;
   }

   /** The handler registered under the name, null for an unknown name. */
   public Object getHandler(String requestName) {
      String className = requestName == null ? null : _classNames.get(requestName);
      if (className == null) {
         return null;
      }
      return _handlers.computeIfAbsent(requestName, name -> {
         try {
            return Class.forName(className, true, _loader).getDeclaredConstructor().newInstance();
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create handler " + className, e);
         }
      });
   }

   /** The input types the handler declares, none when it takes no input. */
   public static Class<? extends DrData>[] getInputTypes(Object handler) {
      DrInputType inputType = handler.getClass().getAnnotation(DrInputType.class);
      @SuppressWarnings("unchecked")
      Class<? extends DrData>[] none = new Class[0];
      return inputType == null ? none : inputType.value();
   }
}
