/*
 * Unit tests for RecoveryVmResource, built from a mocked ProtectionGroup.ProtectedVm whose VM
 * reference reports a fixed value, that check construction, the resource key, the metric count and
 * the lack of children.
 */
package com.vmware.srm.vrops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class RecoveryVmResourceTest {
   @Test
   public void testConstructor() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectionGroup.ProtectedVm vm = mock(ProtectionGroup.ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      // The VM reference and its value are stubbed in every test, so the constructor always sees a
      // non-null reference with a non-null value.
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      RecoveryVmResource vmResource = new RecoveryVmResource("adapterKind", srmContextData, vm);
      assertNotNull(vmResource);
   }

   @Test
   public void testGetResourceKey() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectionGroup.ProtectedVm vm = mock(ProtectionGroup.ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      RecoveryVmResource vmResource = new RecoveryVmResource("adapterKind", srmContextData, vm);
      ResourceKey key = vmResource.getResourceKey();
      assertEquals("adapterKind", key.getAdapterKind());
      assertTrue(key.isValid());
      // The resource kind is the fixed "Recovery Virtual Machines" label, and the adapter kind
      // comes from the constructor argument.
      assertEquals("Recovery Virtual Machines", key.getResourceKind());
   }

   @Test
   public void testGetMetricData() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectionGroup.ProtectedVm vm = mock(ProtectionGroup.ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      RecoveryVmResource vmResource = new RecoveryVmResource("adapterKind", srmContextData, vm);
      List<MetricData> metrics = vmResource.getMetricData();
      // Exactly two metrics are expected, and this is worked out with no SrmFactory stubbed on the
      // context mock.
      assertEquals(2, metrics.size());
   }

   @Test
   public void testGetChildren() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectionGroup.ProtectedVm vm = mock(ProtectionGroup.ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      RecoveryVmResource vmResource = new RecoveryVmResource("adapterKind", srmContextData, vm);
      // A recovery VM is a leaf: getChildResources must return an empty collection, not null.
      assertEquals(0, vmResource.getChildResources().size());
   }
}
