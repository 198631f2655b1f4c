/*
 * Stand-in for the vmomi core library: a set of loaded vmodl packages with their type and version
 * maps. Loading a package reads the binding classes of the package and its sub-packages from the
 * class path: managed-object interfaces, data-object classes and version annotations.
 */
package com.vmware.vim.vmomi.core.types;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.vmware.vim.vmomi.client.common.impl.ManagedObjectFactoryImpl;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;

public class VmodlContext {

   private static final String CORE_PACKAGE = "com.vmware.vim.binding.vmodl";

   private final VmodlTypeMap _typeMap = new VmodlTypeMap();
   private final VmodlVersionMap _versionMap = new VmodlVersionMap();
   private final Set<String> _loaded = ConcurrentHashMap.newKeySet();

   /** A context with the core vmodl package and the given packages. */
   public static VmodlContext createContext(String... packages) {
      return createContext(packages, false);
   }

   public static VmodlContext createContext(String[] packages, boolean lazy) {
      VmodlContext context = new VmodlContext();
      context.loadVmodlPackages(new String[] {CORE_PACKAGE}, lazy);
      for (String pkg : packages) {
         if (!context._loaded.contains(pkg)) {
            context.loadVmodlPackages(new String[] {pkg}, lazy);
         }
      }
      return context;
   }

   public static VmodlContext initContext(String[] packages) {
      return createContext(packages, false);
   }

   public static VmodlContext initContext(String[] packages, boolean lazy) {
      return createContext(packages, lazy);
   }

   public void loadVmodlPackages(String[] packages, boolean lazy) {
      for (String pkg : packages) {
         if (!_loaded.add(pkg)) {
            throw new VmodlAlreadyLoadedException("Vmodl package '" + pkg + "' is already loaded.");
         }
         for (Class<?> c : classesIn(pkg)) {
            if (c.isAnnotation()) {
               if (c.getPackage().getName().contains(".version")) {
                  _versionMap.add(VmodlVersion.of(c));
               }
            } else {
               VmodlType type = VmodlTypeMap.typeOf(c);
               if (type.getKind() != VmodlType.Kind.PRIMITIVE) {
                  _typeMap.add(type);
               }
            }
         }
      }
   }

   public VmodlTypeMap getVmodlTypeMap() {
      return _typeMap;
   }

   public VmodlVersionMap getVmodlVersionMap() {
      return _versionMap;
   }

   public Marshaller createMarshaller(VmodlVersion version) {
      return new Marshaller(version);
   }

   public Unmarshaller createResponseUnmarshaller(VmodlVersion version, ManagedObjectFactoryImpl factory) {
      return new Unmarshaller(loader());
   }

   private static ClassLoader loader() {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      return loader != null ? loader : VmodlContext.class.getClassLoader();
   }

   /** The classes of the package and its sub-packages, from directories and jars of the class path. */
   private static List<Class<?>> classesIn(String pkg) {
      ClassLoader loader = loader();
      String path = pkg.replace('.', '/');
      Set<String> names = new TreeSet<>();
      try {
         for (URL url : Collections.list(loader.getResources(path))) {
            if ("file".equals(url.getProtocol())) {
               Path root = Paths.get(url.toURI());
               try (Stream<Path> files = Files.walk(root)) {
                  files.forEach(f -> names.add(path + "/" + root.relativize(f).toString().replace('\\', '/')));
               }
            } else if ("jar".equals(url.getProtocol())) {
               JarURLConnection connection = (JarURLConnection) url.openConnection();
               connection.setUseCaches(false);
               try (JarFile jar = connection.getJarFile()) {
                  for (JarEntry entry : Collections.list(jar.entries())) {
                     if (entry.getName().startsWith(path + "/")) {
                        names.add(entry.getName());
                     }
                  }
               }
            }
         }
      } catch (IOException | URISyntaxException e) {
         throw new IllegalStateException("Unable to list vmodl package '" + pkg + "'", e);
      }
      List<Class<?>> result = new ArrayList<>();
      for (String name : names) {
         if (name.endsWith(".class") && !name.endsWith("-info.class")) {
            try {
               result.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
               // not loadable here: not a type of this context
            }
         }
      }
      return result;
   }
}
