/*
 * Stand-in for the workflow host's plug-in SDK: the description of a plug-in module as its
 * ModuleBuilder made it, from which the host learns the plug-in's adaptor and inventory tree.
 */
package com.vmware.o11n.plugin.sdk.module.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SDKModule {

   /** The plug-in class path's parent: the host class loader whose classes the plug-in sees. */
   public static class Classpath {
      private String _parent;

      public void setParent(String parent) {
         _parent = parent;
      }
   }

   private final String _name;
   private String _description;
   private String _image;
   private String[] _basePackages;
   private String _version;
   private Classpath _classpath;
   /** What the host does at installation: {mode, action, resource}. */
   private final List<String[]> _installation = new ArrayList<>();
   /** Data source name to its plug-in adaptor class. */
   private final Map<String, Class<?>> _datasources = new HashMap<>();
   private final Map<String, String> _loginModes = new HashMap<>();
   private String _inventoryRoot;
   /** Finder type to its data source. */
   private final Map<String, String> _finders = new HashMap<>();
   /** Finder type to its relations: relation name to child type. */
   private final Map<String, Map<String, String>> _relations = new HashMap<>();

   public SDKModule(String name) {
      _name = name;
   }

   public String getName() {
      return _name;
   }

   public void setDescription(String description) {
      _description = description;
   }

   public void setImage(String image) {
      _image = image;
   }

   public void setBasePackages(String[] basePackages) {
      _basePackages = basePackages;
   }

   public void setVersion(String version) {
      _version = version;
   }

   public String getVersion() {
      return _version;
   }

   public void setClasspath(Classpath classpath) {
      _classpath = classpath;
   }

   public void addInstallationAction(String mode, String action, String resource) {
      _installation.add(new String[] {mode, action, resource});
   }

   public void addDatasource(String name, Class<?> adaptor) {
      _datasources.put(name, adaptor);
   }

   public void setLoginMode(String datasource, String mode) {
      _loginModes.put(datasource, mode);
   }

   /** The plug-in adaptor class of the data source. */
   public Class<?> getAdaptor(String datasource) {
      return _datasources.get(datasource);
   }

   public void setInventoryRoot(String type) {
      _inventoryRoot = type;
   }

   public String getInventoryRoot() {
      return _inventoryRoot;
   }

   public void addFinder(String type, String datasource) {
      _finders.put(type, datasource);
   }

   /** The data source that finds objects of the type. */
   public String getFinderDatasource(String type) {
      return _finders.get(type);
   }

   /** The relations of a finder type (relation name to child type), created on first use. */
   public Map<String, String> getRelations(String type) {
      return _relations.computeIfAbsent(type, t -> new LinkedHashMap<>());
   }
}
