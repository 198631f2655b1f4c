/*
 * Maps each scripting-object type name to the finder that looks it up. Every finder is built once
 * in the constructor around the same session. getFinder returns the mapped finder, or a shared
 * ScriptingObjectInventoryFinder for any type not registered.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;

import java.util.HashMap;
import java.util.Map;

public class FinderRegistry {
   /**
    * The map maintaining the Finder and the type
    */
   private final Map<String, IScriptingObjectFinder> finderRegistryMap =
         new HashMap<String, IScriptingObjectFinder>();

   // Default Finder to use in case none of the above are applicable.
   private ScriptingObjectInventoryFinder _defaultScrinptingObjectFinder;

   /**
    * Constructs Registry
    *
    * @param session
    */
   public FinderRegistry(ISession session) {
      registerFinder(session);
   }

   /**
    * Register Finder for different types of {@link ScriptingObject}
    *
    * @param session
    */
   private void registerFinder(ISession session) {
      // The fallback finder is created before the map is filled and shares the same session.
      _defaultScrinptingObjectFinder = new ScriptingObjectInventoryFinder(
            session);
      finderRegistryMap.put("Site", new SiteFinder(session));

      finderRegistryMap.put("ProtectionFolder", new ProtectionFolderFinder(
            session));
      finderRegistryMap.put("RecoveryFolder", new RecoveryFolderFinder(session));

      finderRegistryMap.put("UnassignedReplicatedDatastore",
            new UnassignedReplicatedDatastoreFinder(session));
      finderRegistryMap.put("UnassignedReplicatedVm",
            new UnassignedReplicatedVmFinder(session));

      finderRegistryMap.put("ProtectionGroup", new ProtectionGroupFinder(
            session));
      finderRegistryMap.put("RecoveryPlan", new RecoveryPlanFinder(session));

      finderRegistryMap.put("LocalDatacenter",
                            new LocalDatacenterFinder(session));
      finderRegistryMap.put("RemoteDatacenter",
                            new RemoteDatacenterFinder(session));

      finderRegistryMap.put("LocalNetwork",
                            new LocalNetworkFinder(session));
      finderRegistryMap.put("RemoteNetwork",
                            new RemoteNetworkFinder(session));

      finderRegistryMap.put("LocalResourcePool",
                            new LocalResourcePoolFinder(session));
      finderRegistryMap.put("RemoteResourcePool",
                            new RemoteResourcePoolFinder(session));

      // The power-state and recovery-priority finders are built without a session.
      // RecoveryPriorityFinder answers from RecoveryPriority's own values.
      finderRegistryMap.put("VirtualMachinePowerState",
            new VirtualMachinePowerStateFinder());

      finderRegistryMap.put("RecoveryPriority", new RecoveryPriorityFinder());
      finderRegistryMap.put("ProtectedDatastore", new ProtectedDatastoreFinder(
            session));
      finderRegistryMap.put("ProtectedVm", new ProtectedVmFinder(session));

      finderRegistryMap.put("ReplicationGroup", new ReplicationGroupFinder(
            session));
      // Keys are compared exactly and case-sensitively against the type passed to getFinder. A
      // repeated key would replace the earlier finder.
      finderRegistryMap.put("UnreplicatedDatastore", new UnreplicatedDatastoreFinder(session));
   }

   /**
    * Example: "RecoveryPlan" returns the RecoveryPlanFinder, while "Foo" or null returns the
    * default inventory finder, because HashMap finds no mapping for either.
    */
   public IScriptingObjectFinder getFinder(String type) {
      return finderRegistryMap.getOrDefault(type,
            _defaultScrinptingObjectFinder);
   }
}
