/*
 * Stand-in for the workflow host's plug-in SDK: a plug-in describes its module by subclassing this
 * and calling its builder methods in configure(); the host reads the resulting SDKModule.
 */
package com.vmware.o11n.plugin.sdk.module;

import com.vmware.o11n.plugin.sdk.module.model.SDKModule;

public abstract class ModuleBuilder {

   public enum InstallationMode {
      ALWAYS
   }

   public enum ActionType {
      INSTALL_PACKAGE
   }

   public enum LoginMode {
      INTERNAL
   }

   private SDKModule _module;

   /** Describes the module through the builder methods. */
   public abstract void configure();

   /** The module configure() described. */
   public SDKModule getModule() {
      return _module;
   }

   protected ModuleDetails module(String name) {
      _module = new SDKModule(name);
      return new ModuleDetails();
   }

   protected Installation installation(InstallationMode mode) {
      return (type, resource) -> _module.addInstallationAction(mode.name(), type.name(), resource);
   }

   protected Datasource finderDatasource(Class<?> adaptor, String name) {
      _module.addDatasource(name, adaptor);
      return mode -> _module.setLoginMode(name, mode.name());
   }

   protected void inventory(String rootType) {
      _module.setInventoryRoot(rootType);
   }

   /** A finder of the type served by the data source; its relations are added to it. */
   protected Finder finder(String type, String datasource) {
      _module.addFinder(type, datasource);
      return (relation, childType) -> _module.getRelations(type).put(relation, childType);
   }

   public interface Installation {
      void action(ActionType type, String resource);
   }

   public interface Datasource {
      void anonymousLogin(LoginMode mode);
   }

   public interface Finder {
      void addRelation(String relation, String childType);
   }

   public final class ModuleDetails {
      public ModuleDetails withDescription(String description) {
         _module.setDescription(description);
         return this;
      }

      public ModuleDetails withImage(String image) {
         _module.setImage(image);
         return this;
      }

      public ModuleDetails basePackages(String... packages) {
         _module.setBasePackages(packages);
         return this;
      }

      public ModuleDetails version(String version) {
         _module.setVersion(version);
         return this;
      }

      public SDKModule getModule() {
         return _module;
      }
   }
}
