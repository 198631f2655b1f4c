/*
 * Bundles what a create or edit plan request sends: name and description, which site is the
 * recovery site, the context object, and paired add and remove arrays for protection groups and
 * test networks. Test network additions carry a full TestNetworkDrData, while removals carry only
 * the MoRefData of the network. Arrays are stored by reference.
 */
package com.vmware.dr.client.shared.data.plans;

import com.vmware.dr.client.shared.data.mappings.TestNetworkDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Input of the requests that create or edit a recovery plan. The context object is the parent
 * folder for a new plan and the plan itself for an edit; test networks to remove are given by
 * their network.
 */
public class CreatePlanData implements DrData {
   private String _name;
   private String _description;
   /**
    * True when the recovery site is the local one; it is false when never set.
    */
   private boolean _recoverySiteLocal;
   private MoRefData _contextObject;
   /**
    * Each array stays null until set, and this class does not turn null into an empty array, so
    * readers must handle both null and empty.
    */
   private MoRefData[] _groupsToAdd;
   private MoRefData[] _groupsToRemove;
   private TestNetworkDrData[] _testNetworksToAdd;
   /**
    * Each entry matches the getNetwork value of a mapping, not its test network.
    */
   private MoRefData[] _testNetworksToRemove;

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(String description) {
      _description = description;
   }

   public boolean isRecoverySiteLocal() {
      return _recoverySiteLocal;
   }

   public void setRecoverySiteLocal(boolean recoverySiteLocal) {
      _recoverySiteLocal = recoverySiteLocal;
   }

   public MoRefData getContextObject() {
      return _contextObject;
   }

   public void setContextObject(MoRefData contextObject) {
      _contextObject = contextObject;
   }

   public MoRefData[] getGroupsToAdd() {
      return _groupsToAdd;
   }

   public void setGroupsToAdd(MoRefData[] groupsToAdd) {
      _groupsToAdd = groupsToAdd;
   }

   public MoRefData[] getGroupsToRemove() {
      return _groupsToRemove;
   }

   public void setGroupsToRemove(MoRefData[] groupsToRemove) {
      _groupsToRemove = groupsToRemove;
   }

   public TestNetworkDrData[] getTestNetworksToAdd() {
      return _testNetworksToAdd;
   }

   public void setTestNetworksToAdd(TestNetworkDrData[] testNetworksToAdd) {
      _testNetworksToAdd = testNetworksToAdd;
   }

   public MoRefData[] getTestNetworksToRemove() {
      return _testNetworksToRemove;
   }

   public void setTestNetworksToRemove(MoRefData[] testNetworksToRemove) {
      _testNetworksToRemove = testNetworksToRemove;
   }
}
