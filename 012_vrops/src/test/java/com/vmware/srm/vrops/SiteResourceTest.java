package com.vmware.srm.vrops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.powermock.api.mockito.PowerMockito.when;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.vim.binding.drextapi.ArrayManager;
import com.vmware.vim.binding.drextapi.LicenseInfo;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.drextapi.ProtectionGroup.ProtectedVm;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.RecoveryPlan;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.RemoteSite;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Runs under PowerMockRunner, and the statically imported when comes from PowerMockito.
 */
@RunWith(PowerMockRunner.class)
public class SiteResourceTest {

   @Test
   public void testConstructor() {

      SrmContextData srmContextData = mock(SrmContextData.class);
      SiteResource siteResource = new SiteResource("adapterKind", srmContextData);

      // Construction with an unstubbed context must not throw.
      assertNotNull(siteResource);
   }

   @Test
   public void testGetResourceKey() {

      // Given SiteResource has been constructed
      SrmContextData srmContextData = mock(SrmContextData.class);
      SiteResource siteResource = new SiteResource("adapterKind", srmContextData);

      // And SRM factory is available
      SrmFactory srmFactory = mock(SrmFactory.class);
      // The resource key is expected to be built from the server URL that the factory reports.
      when(srmContextData.getSrmFactory()).thenReturn(srmFactory);

      // And SRM url is known
      URI url = URI.create("https://srm.ui:1234");
      when(srmFactory.getServerUrl()).thenReturn(url);

      // When getResourceKey is called
      ResourceKey key = siteResource.getResourceKey();

      // Then the resource key is created with required fields
      assertEquals("adapterKind", key.getAdapterKind());
      // A key built from only the adapter kind and the SRM URL must already count as valid and
      // carry the "SRM Site" kind.
      assertTrue(key.isValid());
      assertEquals("SRM Site", key.getResourceKind());
   }

   /**
    * The throws clause is needed only because getPairedSite, called inside when() to stub it,
    * declares the checked RemoteSiteNotEnabled; the test expects the exception to be turned into a
    * "No" metric.
    */
   @Test
   public void testGetMetricDataNotPaired() throws RemoteSiteNotEnabled {

      // Given SiteResource has been constructed
      SrmContextData srmContextData = mock(SrmContextData.class);
      SiteResource siteResource = new SiteResource("adapterKind", srmContextData);

      // And SRM factory is available
      SrmFactory srmFactory = mock(SrmFactory.class);
      when(srmContextData.getSrmFactory()).thenReturn(srmFactory);

      // And SRM service instance is available
      when(srmContextData.getSrmFactory()).thenReturn(srmFactory);
      ServiceInstance serviceInstance = mock(ServiceInstance.class);
      when(srmFactory.getServiceInstance()).thenReturn(serviceInstance);

      // And license info data
      LicenseInfo info = mock(LicenseInfo.class);
      // Only this test stubs the license info. In the paired tests getLicenseInfo is left
      // unstubbed and returns the mock default, null.
      when(srmContextData.getLicenseInfo()).thenReturn(info);

      when(info.getCostUnit()).thenReturn("unit");
      when(info.getEditionKey()).thenReturn("key");
      // The current time is used as the expiry date. No assertion reads it, so the value does not
      // matter.
      when(info.getExpiryDate()).thenReturn(Calendar.getInstance());
      when(info.getExpiryDays()).thenReturn(0);
      when(info.getProductName()).thenReturn("name");
      when(info.getProductVersion()).thenReturn("8.3");
      when(info.getTotal()).thenReturn(10);
      when(info.getUsed()).thenReturn(2);

      // And site is not paired
      when(serviceInstance.getPairedSite()).thenThrow(new RemoteSiteNotEnabled());

      // When data is requested
      List<MetricData> metricList = siteResource.getMetricData();

      // Then metric data have properly filled values
      assertEquals(20, metricList.size());
      // Metrics|Paired
      MetricData pairedMetric = metricList.get(0);
      // The metric list is read by position, with Paired at index 0, so reordering the metrics in
      // SiteResource breaks these checks even when the values are right.
      assertEquals("No", pairedMetric.getStringValue());
      assertEquals("Metrics|Paired", pairedMetric.getMetricKey().getMetric());
   }

   @Test
   public void testGetMetricDataPaired() throws RemoteSiteNotEnabled {

      // Given SiteResource has been constructed
      SrmContextData srmContextData = mock(SrmContextData.class);
      SiteResource siteResource = new SiteResource("adapterKind", srmContextData);

      // And SRM factory is available
      SrmFactory srmFactory = mock(SrmFactory.class);
      when(srmContextData.getSrmFactory()).thenReturn(srmFactory);

      // And SRM service instance is available
      ServiceInstance serviceInstance = mock(ServiceInstance.class);
      when(srmFactory.getServiceInstance()).thenReturn(serviceInstance);

      // And site is paired
      RemoteSite remoteSite = mock(RemoteSite.class);
      when(serviceInstance.getPairedSite()).thenReturn(remoteSite);
      when(remoteSite.getConnected()).thenReturn(true);

      // And protection group
      ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
      // One protection group and one recovery plan reference, with no createStub stubbing for
      // them, are enough for the metric path. Only the list size and the Paired and Connected
      // entries are checked.
      when(srmContextData.getProtectionGroupsMoRefs()).thenReturn(new ManagedObjectReference[]{pgMoRef});

      // And recovery plan
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);
      when(srmContextData.getRecoveryPlansMoRefs()).thenReturn(new ManagedObjectReference[]{rpMoRef});

      // And virtual machines
      Collection<ProtectedVm> protectedVms = new ArrayList<ProtectedVm>();
      ProtectedVm protectedVm = mock(ProtectedVm.class);
      protectedVms.add(protectedVm);

      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      when(protectedVm.getVm()).thenReturn(moRef);
      when(moRef.getValue()).thenReturn("moRefValue");
      when(moRef.getServerGuid()).thenReturn("guid");
      when(srmContextData.getProtectedVMs()).thenReturn(protectedVms);
      // The same one-VM collection serves as both the protected VMs and the recovery-plan VMs.
      when(srmContextData.getRecoveryPlanVMs()).thenReturn(protectedVms);

      // When data is requested
      List<MetricData> metricList = siteResource.getMetricData();

      // Then metric data have properly filled values
      assertEquals(20, metricList.size());
      // Metrics|Paired
      MetricData pairedMetric = metricList.get(0);
      assertEquals("Yes", pairedMetric.getStringValue());
      assertEquals("Metrics|Paired", pairedMetric.getMetricKey().getMetric());
   }

   @Test
   public void testGetMetricDataPairedNotConnected() throws RemoteSiteNotEnabled {

      // Given SiteResource has been constructed
      SrmContextData srmContextData = mock(SrmContextData.class);
      SiteResource siteResource = new SiteResource("adapterKind", srmContextData);

      // And SRM factory is available
      SrmFactory srmFactory = mock(SrmFactory.class);
      when(srmContextData.getSrmFactory()).thenReturn(srmFactory);

      // And SRM service instance is available
      ServiceInstance serviceInstance = mock(ServiceInstance.class);
      when(srmFactory.getServiceInstance()).thenReturn(serviceInstance);

      // And site is paired
      RemoteSite remoteSite = mock(RemoteSite.class);
      when(serviceInstance.getPairedSite()).thenReturn(remoteSite);

      // But site is not connected
      when(remoteSite.getConnected()).thenReturn(false);

      // And protection group
      ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
      when(srmContextData.getProtectionGroupsMoRefs()).thenReturn(new ManagedObjectReference[]{pgMoRef});

      // And recovery plan
      ManagedObjectReference rpMoRef = mock(ManagedObjectReference.class);
      when(srmContextData.getRecoveryPlansMoRefs()).thenReturn(new ManagedObjectReference[]{rpMoRef});

      // When data is requested
      List<MetricData> metricList = siteResource.getMetricData();

      // Then metric data have properly filled values
      assertEquals(20, metricList.size());
      // Metrics|Paired
      MetricData pairedMetric = metricList.get(0);
      assertEquals("Yes", pairedMetric.getStringValue());
      assertEquals("Metrics|Paired", pairedMetric.getMetricKey().getMetric());
      // Metrics|Connected
      MetricData connectedMetric = metricList.get(3);
      // Connected is read at index 3; pairing and connection are separate metrics, so a paired but
      // disconnected site gives "Yes" at index 0 and "No" here.
      assertEquals("No", connectedMetric.getStringValue());
   }

   @Test
   public void testGetChildrenNoChildren() {

      // Given SiteResource has been constructed
      SrmContextData srmContextData = mock(SrmContextData.class);
      SiteResource siteResource = new SiteResource("adapterKind", srmContextData);

      // And protection group root folder, no other child
      ProtectionGroupFolder pgRootFolder = mock(ProtectionGroupFolder.class);
      // Only the root folders are stubbed. The group, plan, VM and array-manager lookups keep the
      // mock's default answers, and the expected child count is 0.
      when(srmContextData.getProtectionGroupRootFolder()).thenReturn(pgRootFolder);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      // The folder's reference and createStub(moRef) point back at each other, so resolving the
      // folder through the factory gives the same mock.
      when(pgRootFolder._getRef()).thenReturn(moRef);

      // And SRM factory is available
      SrmFactory srmFactory = mock(SrmFactory.class);
      when(srmContextData.getSrmFactory()).thenReturn(srmFactory);

      // And SRM service instance is available
      ServiceInstance serviceInstance = mock(ServiceInstance.class);
      when(srmFactory.getServiceInstance()).thenReturn(serviceInstance);

      // And the folder is returned by factory
      when(srmFactory.createStub(moRef)).thenReturn(pgRootFolder);
      when(pgRootFolder.getName()).thenReturn("theName");
      when(moRef.getValue()).thenReturn("theVaue");

      // And recovery plan root folder, no other child
      RecoveryPlanFolder rpRootFolder = mock(RecoveryPlanFolder.class);
      when(srmContextData.getRecoveryPlanRootFolder()).thenReturn(rpRootFolder);
      ManagedObjectReference moRefPlanFolder = mock(ManagedObjectReference.class);
      when(rpRootFolder._getRef()).thenReturn(moRefPlanFolder);

      // And the folder is returned by factory
      when(srmFactory.createStub(moRefPlanFolder)).thenReturn(rpRootFolder);

      // When resource children are calculated
      List<ResourceInterface> childResources = siteResource.getChildResources();

      // Then no child is created
      assertEquals(0, childResources.size());
   }

   @Test
   public void testGetChildrenAllChildren() {

      // Given SRM context data
      SrmContextData srmContextData = mock(SrmContextData.class);

      // And protection group root folder
      ProtectionGroupFolder pgRootFolder = mock(ProtectionGroupFolder.class);
      when(srmContextData.getProtectionGroupRootFolder()).thenReturn(pgRootFolder);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      when(pgRootFolder._getRef()).thenReturn(moRef);

      // And SRM factory is available
      SrmFactory srmFactory = mock(SrmFactory.class);
      when(srmContextData.getSrmFactory()).thenReturn(srmFactory);

      // And SRM service instance is available
      ServiceInstance serviceInstance = mock(ServiceInstance.class);
      when(srmFactory.getServiceInstance()).thenReturn(serviceInstance);

      // And the folder is returned by factory
      when(srmFactory.createStub(moRef)).thenReturn(pgRootFolder);
      when(pgRootFolder.getName()).thenReturn("theName");
      when(moRef.getValue()).thenReturn("theVaue");

      // And protection group
      ManagedObjectReference group1 = mock(ManagedObjectReference.class);
      when(srmContextData.getProtectionGroupsMoRefs()).thenReturn(new ManagedObjectReference[]{group1});

      // And group is returned by factory
      ProtectionGroup group1Stub = mock(ProtectionGroup.class);
      when(srmFactory.createStub(group1)).thenReturn(group1Stub);
      // _getRef hands back the reference that was passed to createStub, so each stub and its
      // reference stay a matched pair.
      when(group1Stub._getRef()).thenReturn(group1);

      // And the group has info with a name
      ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
      when(group1Stub.getInfo()).thenReturn(pgInfo);
      when(pgInfo.getName()).thenReturn("group1");

      // And recovery plan root folder
      RecoveryPlanFolder rpRootFolder = mock(RecoveryPlanFolder.class);
      when(srmContextData.getRecoveryPlanRootFolder()).thenReturn(rpRootFolder);
      ManagedObjectReference moRefPlanFolder = mock(ManagedObjectReference.class);
      when(rpRootFolder._getRef()).thenReturn(moRefPlanFolder);

      // And the folder is returned by factory
      when(srmFactory.createStub(moRefPlanFolder)).thenReturn(rpRootFolder);

      // And recovery plan
      ManagedObjectReference plan1 = mock(ManagedObjectReference.class);
      when(srmContextData.getRecoveryPlansMoRefs()).thenReturn(new ManagedObjectReference[]{plan1});

      // And recovery plan is returned by factory
      RecoveryPlan plan1Stub = mock(RecoveryPlan.class);
      when(srmFactory.createStub(plan1)).thenReturn(plan1Stub);
      // Same round trip as for the group: the stub's reference is the one it was created from.
      when(plan1Stub._getRef()).thenReturn(plan1);

      // And the plan has info with a name
      RecoveryPlan.Info info = mock(RecoveryPlan.Info.class);
      when(plan1Stub.getInfo()).thenReturn(info);
      when(info.getName()).thenReturn("plan1");

      // And virtual machines
      Collection<ProtectedVm> protectedVms = new ArrayList<ProtectedVm>();
      ProtectedVm protectedVm = mock(ProtectedVm.class);
      protectedVms.add(protectedVm);
      // Only the recovery-plan VMs are stubbed here. The protected-VM lookup keeps the mock's
      // default answer.
      when(srmContextData.getRecoveryPlanVMs()).thenReturn(protectedVms);
      ManagedObjectReference vmMoRef = mock(ManagedObjectReference.class);
      when(protectedVm.getVm()).thenReturn(vmMoRef);
      when(vmMoRef.getValue()).thenReturn("moRefValue");

      // And array manager
      Collection<ArrayManager> arrayManagers = new ArrayList<ArrayManager>();
      ArrayManager arrayManager = mock(ArrayManager.class);
      ArrayManager.ArrayManagerInfo amInfo = mock(ArrayManager.ArrayManagerInfo.class);
      // Mockito.when and the statically imported PowerMockito when both stub plain Mockito mocks,
      // so the two styles can be mixed in one test.
      Mockito.when(amInfo.getName()).thenReturn("amName");
      Mockito.when(arrayManager.readInfo()).thenReturn(amInfo);
      arrayManagers.add(arrayManager);
      when(srmContextData.getArrayManagers()).thenReturn(arrayManagers);

      ManagedObjectReference amMoRef = mock(ManagedObjectReference.class);
      when(arrayManager._getRef()).thenReturn(amMoRef);

      // Construction comes after all stubbing here, unlike the other tests. The expected count of
      // 4 matches the one protection group, one recovery plan, one recovery-plan VM and one array
      // manager set up above. The root folders add nothing, as the empty case shows.
      SiteResource siteResource = new SiteResource("adapterKind", srmContextData);

      // When resource children are calculated
      List<ResourceInterface> childResources = siteResource.getChildResources();

      // Then all children are created
      assertEquals(4, childResources.size());
   }

}
