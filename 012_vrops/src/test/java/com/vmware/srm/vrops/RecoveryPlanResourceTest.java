/*
 * Unit tests for RecoveryPlanResource that pin down its resource key, child resources, protection
 * groups and metrics against Mockito mocks of the SRM bindings. Every test rebuilds the same chain
 * by hand: SrmContextData hands out an SrmFactory, whose createStub turns the plan's
 * ManagedObjectReference into a RecoveryPlan stub whose getInfo returns an Info mock.
 * Child-resource tests extend the chain from factory content through the Recovery stub and the
 * plan history to an array of recovery results. Metric tests extend it through the parent folder
 * stub to its name. No state is shared between tests, and calls left unstubbed fall back to
 * Mockito's defaults, which several expectations depend on.
 */
package com.vmware.srm.vrops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.RecoveryPlan;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.RecoveryPlanHistory;
import com.vmware.vim.binding.drextapi.RecoveryResult;
import com.vmware.vim.binding.drextapi.ServiceInstanceContent;
import com.vmware.vim.binding.drextapi.fault.RecoveryPlanNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * PowerMockRunner drives the class; every mock is made with plain Mockito mock() and stubbed
 * through PowerMockito.when.
 */
@RunWith(PowerMockRunner.class)
public class RecoveryPlanResourceTest {

   @Test
   public void testConstructor() {
      // Minimal wiring: only the factory, plan stub and Info mock are stubbed, and the constructor
      // is expected to finish with nothing more than that.
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);
      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan groupStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(groupStub);
      RecoveryPlan.Info rpInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(groupStub.getInfo()).thenReturn(rpInfo);

      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      assertNotNull(planResource);
   }

   @Test
   public void testGetResourceKey() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);
      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan groupStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(groupStub);
      RecoveryPlan.Info pgInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(groupStub.getInfo()).thenReturn(pgInfo);

      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      assertNotNull(planResource);

      // The key's adapter kind must be the string passed to the constructor, and its resource kind
      // must be the fixed "Recovery Plans" label.
      ResourceKey key = planResource.getResourceKey();
      assertEquals("adapterKind", key.getAdapterKind());
      assertTrue(key.isValid());
      assertEquals("Recovery Plans", key.getResourceKind());
   }

   @Test
   public void testGetChildrenNoChildren() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);

      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan groupStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(groupStub);
      RecoveryPlan.Info rpInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(groupStub.getInfo()).thenReturn(rpInfo);

      // Content and the Recovery stub are supplied, but getHistory is not stubbed, so it returns
      // null and no history stub is ever reached.
      ServiceInstanceContent content = mock(ServiceInstanceContent.class);
      PowerMockito.when(factory.getContent()).thenReturn(content);
      ManagedObjectReference recoveryMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(content.getRecovery()).thenReturn(recoveryMoRef);
      Recovery recovery = mock(Recovery.class);
      PowerMockito.when(factory.createStub(recoveryMoRef)).thenReturn(recovery);

      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      // With no history behind the plan, getChildResources must return an empty collection, not
      // null, because size() is called on it directly.
      assertEquals(0, planResource.getChildResources().size());
   }

   @Test
   public void testGetChildrenSomeChildren() throws RecoveryPlanNotFound {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);

      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan planStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(planStub);
      RecoveryPlan.Info rpInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(planStub.getInfo()).thenReturn(rpInfo);

      ServiceInstanceContent content = mock(ServiceInstanceContent.class);
      PowerMockito.when(factory.getContent()).thenReturn(content);
      ManagedObjectReference recoveryMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(content.getRecovery()).thenReturn(recoveryMoRef);
      // _getRef must return the same rpMoRef that getHistory is stubbed with; otherwise the
      // argument would not match and getHistory would return null.
      PowerMockito.when(planStub._getRef()).thenReturn(rpMoRef);
      Recovery recovery = mock(Recovery.class);
      PowerMockito.when(factory.createStub(recoveryMoRef)).thenReturn(recovery);
      ManagedObjectReference historyMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(recovery.getHistory(rpMoRef)).thenReturn(historyMoRef);
      RecoveryPlanHistory history = mock(RecoveryPlanHistory.class);
      PowerMockito.when(factory.createStub(historyMoRef)).thenReturn(history);
      RecoveryResult result = mock(RecoveryResult.class);
      // Mockito matches only the argument 1000, so the resource has to ask for exactly that many
      // results for this one-element array to come back.
      PowerMockito.when(history.getRecoveryResult(1000)).thenReturn(new RecoveryResult[] { result });

      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      // One RecoveryResult in the history yields exactly one child resource.
      assertEquals(1, planResource.getChildResources().size());
   }

   @Test
   public void testGetChildrenNoHistory() throws RecoveryPlanNotFound {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);

      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan planStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(planStub);
      RecoveryPlan.Info rpInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(planStub.getInfo()).thenReturn(rpInfo);

      ServiceInstanceContent content = mock(ServiceInstanceContent.class);
      PowerMockito.when(factory.getContent()).thenReturn(content);
      ManagedObjectReference recoveryMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(content.getRecovery()).thenReturn(recoveryMoRef);
      PowerMockito.when(planStub._getRef()).thenReturn(rpMoRef);
      Recovery recovery = mock(Recovery.class);
      PowerMockito.when(factory.createStub(recoveryMoRef)).thenReturn(recovery);
      ManagedObjectReference historyMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(recovery.getHistory(rpMoRef)).thenReturn(historyMoRef);
      RecoveryPlanHistory history = mock(RecoveryPlanHistory.class);
      PowerMockito.when(factory.createStub(historyMoRef)).thenReturn(history);
      // An empty result array stands for a plan that exists but has never been run.
      PowerMockito.when(history.getRecoveryResult(1000)).thenReturn(new RecoveryResult[] {});

      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      // An empty history must give zero children, just as a missing history does.
      assertEquals(0, planResource.getChildResources().size());
   }

   @Test
   public void testGetChildrenNoPlanFound() throws RecoveryPlanNotFound {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);

      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan planStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(planStub);
      RecoveryPlan.Info rpInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(planStub.getInfo()).thenReturn(rpInfo);

      ServiceInstanceContent content = mock(ServiceInstanceContent.class);
      PowerMockito.when(factory.getContent()).thenReturn(content);
      ManagedObjectReference recoveryMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(content.getRecovery()).thenReturn(recoveryMoRef);
      PowerMockito.when(planStub._getRef()).thenReturn(rpMoRef);
      Recovery recovery = mock(Recovery.class);
      PowerMockito.when(factory.createStub(recoveryMoRef)).thenReturn(recovery);
      ManagedObjectReference historyMoRef = mock(ManagedObjectReference.class);
      // thenThrow with a class makes Mockito create a RecoveryPlanNotFound instance each time
      // getHistory is called with rpMoRef.
      PowerMockito.when(recovery.getHistory(rpMoRef)).thenThrow(RecoveryPlanNotFound.class);
      RecoveryPlanHistory history = mock(RecoveryPlanHistory.class);
      PowerMockito.when(factory.createStub(historyMoRef)).thenReturn(history);
      PowerMockito.when(history.getRecoveryResult(1000)).thenReturn(new RecoveryResult[] {});

      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      // The fault must be handled inside getChildResources and turned into an empty list; if it
      // escaped, the test would fail with the exception instead.
      assertEquals(0, planResource.getChildResources().size());
   }

   @Test
   public void testGetGroupsNoGroups() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);

      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan groupStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(groupStub);
      RecoveryPlan.Info rpInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(groupStub.getInfo()).thenReturn(rpInfo);

      // getProtectionGroups is not stubbed here, so the Info mock returns null for the array.
      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      ManagedObjectReference[] groups = planResource.getGroups();
      // getGroups is expected to pass that null through unchanged, so callers must be ready for
      // null as well as for an empty array.
      assertNull(groups);
   }

   @Test
   public void testGetGroupsSomeGroups() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);

      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan groupStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(groupStub);
      RecoveryPlan.Info rpInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(groupStub.getInfo()).thenReturn(rpInfo);
      ManagedObjectReference group = mock(ManagedObjectReference.class);
      // One protection group reference in Info must come back from getGroups as an array of length
      // one.
      PowerMockito.when(rpInfo.getProtectionGroups()).thenReturn(new ManagedObjectReference[] { group });

      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      ManagedObjectReference[] groups = planResource.getGroups();
      assertEquals(1, groups.length);
   }

   @Test
   public void testGetMetrics() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);

      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan groupStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(groupStub);
      RecoveryPlan.Info rpInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(groupStub.getInfo()).thenReturn(rpInfo);
      ManagedObjectReference folder = mock(ManagedObjectReference.class);
      // The parent folder reference goes back through factory.createStub to get a
      // RecoveryPlanFolder stub, which supplies the folder name.
      PowerMockito.when(groupStub.getParentFolder()).thenReturn(folder);
      RecoveryPlanFolder folderStub = mock(RecoveryPlanFolder.class);
      PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
      PowerMockito.when(folderStub.getName()).thenReturn("parent");

      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      List<MetricData> metrics = planResource.getMetricData();
      // The plan yields three metrics, and the third, at index 2, carries the parent folder name
      // as a string value.
      assertEquals(3, metrics.size());
      assertEquals("parent", metrics.get(2).getStringValue());
   }

   @Test
   public void testGetMetricsRecoveryRootParent() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);

      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      RecoveryPlan groupStub = mock(RecoveryPlan.class);
      PowerMockito.when(factory.createStub(rpMoRef)).thenReturn(groupStub);
      RecoveryPlan.Info rpInfo = mock(RecoveryPlan.Info.class);
      PowerMockito.when(groupStub.getInfo()).thenReturn(rpInfo);
      ManagedObjectReference folder = mock(ManagedObjectReference.class);
      PowerMockito.when(groupStub.getParentFolder()).thenReturn(folder);
      RecoveryPlanFolder folderStub = mock(RecoveryPlanFolder.class);
      PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
      // The internal root-folder name is used here to check that it is swapped for a display
      // label.
      PowerMockito.when(folderStub.getName()).thenReturn("_recoveryRoot");

      RecoveryPlanResource planResource = new RecoveryPlanResource("adapterKind", srmContextData, rpMoRef);
      List<MetricData> metrics = planResource.getMetricData();
      assertEquals(3, metrics.size());
      // For "_recoveryRoot" the third metric must hold "Recovery Root Folder", not the raw folder
      // name.
      assertEquals("Recovery Root Folder", metrics.get(2).getStringValue());
   }
}
