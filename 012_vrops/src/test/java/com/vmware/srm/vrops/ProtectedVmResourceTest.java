/*
 * Unit tests for ProtectedVmResource. Each test builds it from a mocked ProtectedVm whose getVm
 * returns a reference with value "moRefValue" and server GUID "guid", plus an optional
 * PlaceholderVmInfo. Besides the constructor, resource key and child list, three tests call
 * getMetricData with different fault and repair combinations and expect the same count of five
 * each time. The combinations are: a VM fault with no message and no placeholder fault, a
 * localized placeholder fault, and a placeholder fault whose text comes only from getMessage.
 */
package com.vmware.srm.vrops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.vim.binding.drextapi.ProtectionGroup.PlaceholderVmInfo;
import com.vmware.vim.binding.drextapi.ProtectionGroup.ProtectedVm;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class ProtectedVmResourceTest {

   @Test
   public void testConstructor() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectedVm vm = mock(ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      // The VM reference is stubbed first because the value and GUID stubs below hang off it;
      // unstubbed, getVm would return null.
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      PowerMockito.when(moRef.getServerGuid()).thenReturn("guid");
      // A null PlaceholderVmInfo is accepted when building the resource, as this test shows.
      ProtectedVmResource vmResource = new ProtectedVmResource("adapterKind", srmContextData, vm, null);
      assertNotNull(vmResource);
   }

   @Test
   public void testGetResourceKey() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectedVm vm = mock(ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      PowerMockito.when(moRef.getServerGuid()).thenReturn("guid");
      ProtectedVmResource vmResource = new ProtectedVmResource("adapterKind", srmContextData, vm, null);
      ResourceKey key = vmResource.getResourceKey();
      assertEquals("adapterKind", key.getAdapterKind());
      assertTrue(key.isValid());
      // The key must keep the supplied adapter kind, be valid, and use the fixed kind "Protected
      // Virtual Machines".
      assertEquals("Protected Virtual Machines", key.getResourceKind());
   }

   @Test
   public void testGetMetricData() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectedVm vm = mock(ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      PowerMockito.when(moRef.getServerGuid()).thenReturn("guid");
      // This fault has no stubbed messages, so both getLocalizedMessage and getMessage return
      // Mockito's default null.
      Exception e = mock(Exception.class);
      PowerMockito.when(vm.getFaults()).thenReturn(new Exception[] {e});
      PlaceholderVmInfo placeholderVmInfo = mock(PlaceholderVmInfo.class);
      // No placeholder creation fault and no repair needed: the quiet placeholder case.
      PowerMockito.when(placeholderVmInfo.getPlaceholderCreationFault()).thenReturn(null);
      PowerMockito.when(placeholderVmInfo.isRepairNeeded()).thenReturn(false);
      ProtectedVmResource vmResource = new ProtectedVmResource("adapterKind", srmContextData, vm, placeholderVmInfo);
      List<MetricData> metricData = vmResource.getMetricData();
      // Even with a message-less VM fault and a quiet placeholder, five metrics are expected.
      assertEquals(5, metricData.size());
   }

   @Test
   public void testGetMetricDataLocalizedMessage() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectedVm vm = mock(ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      PowerMockito.when(moRef.getServerGuid()).thenReturn("guid");
      Exception exception = mock(Exception.class);
      // Here the VM fault carries a localized message, unlike the plain metric test.
      PowerMockito.when(exception.getLocalizedMessage()).thenReturn("localizedMessage");
      PowerMockito.when(vm.getFaults()).thenReturn(new Exception[] {exception});
      Exception placeholderException = mock(Exception.class);
      PowerMockito.when(placeholderException.getLocalizedMessage()).thenReturn("placeholderLocalizedMessage");
      PlaceholderVmInfo placeholderVmInfo = mock(PlaceholderVmInfo.class);
      // The placeholder reports a creation fault with a localized message and needs repair.
      PowerMockito.when(placeholderVmInfo.getPlaceholderCreationFault()).thenReturn(placeholderException);
      PowerMockito.when(placeholderVmInfo.isRepairNeeded()).thenReturn(true);
      ProtectedVmResource vmResource = new ProtectedVmResource("adapterKind", srmContextData, vm, placeholderVmInfo);
      List<MetricData> metricData = vmResource.getMetricData();
      // The metric count is the same five whether faults carry text or not.
      assertEquals(5, metricData.size());
   }

   @Test
   public void testGetMetricDataNonLocalizedMessage() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectedVm vm = mock(ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      PowerMockito.when(moRef.getServerGuid()).thenReturn("guid");
      Exception exception = mock(Exception.class);
      PowerMockito.when(exception.getLocalizedMessage()).thenReturn("localizedMessage");
      PowerMockito.when(vm.getFaults()).thenReturn(new Exception[] {exception});
      Exception placeholderException = mock(Exception.class);
      // The localized message is null while getMessage has text, covering a fault whose only text
      // comes from getMessage.
      PowerMockito.when(placeholderException.getLocalizedMessage()).thenReturn(null);
      PowerMockito.when(placeholderException.getMessage()).thenReturn("placeholderNonLocalizedMessage");
      PlaceholderVmInfo placeholderVmInfo = mock(PlaceholderVmInfo.class);
      PowerMockito.when(placeholderVmInfo.getPlaceholderCreationFault()).thenReturn(placeholderException);
      PowerMockito.when(placeholderVmInfo.isRepairNeeded()).thenReturn(true);
      ProtectedVmResource vmResource = new ProtectedVmResource("adapterKind", srmContextData, vm, placeholderVmInfo);
      List<MetricData> metricData = vmResource.getMetricData();
      // The count stays five in this case as well.
      assertEquals(5, metricData.size());
   }

   @Test
   public void testGetChildren() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ProtectedVm vm = mock(ProtectedVm.class);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(moRef);
      PowerMockito.when(moRef.getValue()).thenReturn("moRefValue");
      // Unlike the other tests, getServerGuid is not stubbed here and returns null; the resource
      // still builds and reports no children.
      ProtectedVmResource vmResource = new ProtectedVmResource("adapterKind", srmContextData, vm, null);
      assertEquals(0, vmResource.getChildResources().size());
   }
}
