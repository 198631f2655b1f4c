/*
 * Builds a fixed two-level table that maps a parent type and a relation name to a relation finder,
 * all sharing the session passed in. The constructor fills the table once, and getFinder only
 * reads it afterward. Three parent types are covered, Site, ProtectionFolder and RecoveryFolder,
 * each with two relations.
 */
package com.vmware.srm.o11n.model.finder.relation;

import com.vmware.srm.o11n.connection.ISession;

import java.util.HashMap;
import java.util.Map;

public class RelationFinderRegistry {

    /**
     * The outer key is the parent type and the inner key is the relation name, which here equals
     * the type name the finder registers its children under.
     */
    private final Map<String, Map<String, IRelationFinder>> relationFinderRegistryMap;

    public RelationFinderRegistry(ISession session) {

        relationFinderRegistryMap = new HashMap<>();
        registerFinder(session);
    }

    private void registerFinder(ISession session) {
        Map<String, IRelationFinder> siteRelationMap = new HashMap<>();

        siteRelationMap.put("ProtectionFolder", new SiteProtectionFolderRelationFinder(session));
        siteRelationMap.put("RecoveryFolder", new SiteRecoveryFolderRelationFinder(session));
        relationFinderRegistryMap.put("Site", siteRelationMap);

        Map<String, IRelationFinder> protectionFolderRelationMap = new HashMap<>();
        protectionFolderRelationMap.put("ProtectionFolder", new ProtectionFolderRelationFinder(session));
        protectionFolderRelationMap.put("ProtectionGroup", new ProtectionFolderGroupRelationFinder(session));
        relationFinderRegistryMap.put("ProtectionFolder", protectionFolderRelationMap);

        Map<String, IRelationFinder> recoveryFolderRelationMap = new HashMap<>();
        recoveryFolderRelationMap.put("RecoveryFolder", new RecoveryFolderRelationFinder(session));
        recoveryFolderRelationMap.put("RecoveryPlan", new RecoveryFolderPlanRelationFinder(session));
        relationFinderRegistryMap.put("RecoveryFolder", recoveryFolderRelationMap);
    }

    /**
     * Example: getFinder("Site", "RecoveryFolder") yields the SiteRecoveryFolderRelationFinder. An
     * unknown parentType makes the outer get return null, so the next line throws
     * NullPointerException. An unknown relation under a known parent returns null.
     */
    public IRelationFinder getFinder(String parentType, String relationName) {
        Map<String, IRelationFinder> relationFinder = relationFinderRegistryMap.get(parentType);
        return relationFinder.get(relationName);
    }

}
