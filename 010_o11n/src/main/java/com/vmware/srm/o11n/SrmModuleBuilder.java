/*
 * Declares the Orchestrator plug-in module: its description, icon, build-filled version and base
 * package scan, a classpath whose parent is "common", a package installed on every installation,
 * and an inventory rooted at "Root". Finder calls are routed to a datasource backed by
 * SrmPluginAdaptor, and the root offers a single "Site" relation.
 */
package com.vmware.srm.o11n;

import com.vmware.o11n.plugin.sdk.module.ModuleBuilder;
import com.vmware.o11n.plugin.sdk.module.model.SDKModule;

public final class SrmModuleBuilder extends ModuleBuilder {

  private static final String DESCRIPTION = "SRM plug-in for VMware Aria Automation Orchestrator";
  private static final String DATASOURCE = "main-datasource";
  private static final String IMAGE = "images/default-16x16.png";
  /**
   * The build fills in the ${...} placeholders (010_o11n's pom filters this source).
   */
  private static final String VERSION = "${project.version}";

  /**
   * The file name is built from the same placeholders as VERSION.
   */
  private static final String PACKAGE =
      "packages/${project.parent.artifactId}-package-${project.version}.package";

  @Override
  public void configure() {
    final SDKModule.Classpath classpath = new SDKModule.Classpath();
    // The classpath is attached after the builder chain returns the module, because the chain has
    // no classpath step.
    classpath.setParent("common");

    final SDKModule module =
        module(SrmPluginAdaptor.PLUGIN_NAME)
            .withDescription(DESCRIPTION)
            .withImage(IMAGE)
            .basePackages(SrmModuleBuilder.class.getPackage().getName())
            .version(VERSION)
            .getModule();
    module.setClasspath(classpath);
    installation(InstallationMode.ALWAYS).action(ActionType.INSTALL_PACKAGE, PACKAGE);

    finderDatasource(SrmPluginAdaptor.class, DATASOURCE).anonymousLogin(LoginMode.INTERNAL);

    inventory(SrmPluginAdaptor.ROOT);
    // The "Site" relation on ROOT matches the root branch that
    // SrmPluginFactory.findChildrenInRootRelation answers; any other root relation gets null
    // there.
    finder(SrmPluginAdaptor.ROOT, DATASOURCE).addRelation("Site", "Site");
  }
}
