/*
 * Unit tests for ArrayManagerResource. Each test repeats the same setup: a mocked SrmContextData,
 * and a mocked ArrayManager whose readInfo returns info named "amName" and whose _getRef returns a
 * mocked reference. That manager and a list of ReplicatedArrayPair are passed to the constructor.
 * The tests then check construction, the resource key, how many metrics come back and the child
 * list. PowerMockRunner is needed so the metric test can stub static methods of Arrays and
 * MetricsUtil.
 */
package com.vmware.srm.vrops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.srm.vrops.util.MetricsUtil;
import com.vmware.vim.binding.drextapi.ArrayManager;
import com.vmware.vim.binding.drextapi.ArrayManager.ArrayManagerInfo;
import com.vmware.vim.binding.drextapi.ReplicatedArrayPair;
import com.vmware.vim.binding.drextapi.ReplicatedArrayPair.DeviceDiscoveryStatus;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class ArrayManagerResourceTest {

   @Test
   public void testConstructor() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ArrayManager am = mock(ArrayManager.class);
      ArrayManagerInfo amInfo = mock(ArrayManagerInfo.class);
      // The name is stubbed so any read of the manager's info name yields "amName" rather than
      // Mockito's default null.
      when(amInfo.getName()).thenReturn("amName");
      when(am.readInfo()).thenReturn(amInfo);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      // PowerMockito.when behaves like Mockito.when here; without it _getRef would return null.
      PowerMockito.when(am._getRef()).thenReturn(moRef);
      // The explicit type witness makes the empty list a List of ReplicatedArrayPair, matching the
      // constructor parameter; no pairs means no per-pair data.
      ArrayManagerResource amResource = new ArrayManagerResource("adapterKind", srmContextData, am,
            Collections.<ReplicatedArrayPair> emptyList());
      assertNotNull(amResource);
   }

   @Test
   public void testGetResourceKey() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ArrayManager am = mock(ArrayManager.class);
      ArrayManagerInfo amInfo = mock(ArrayManagerInfo.class);
      when(amInfo.getName()).thenReturn("amName");
      when(am.readInfo()).thenReturn(amInfo);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(am._getRef()).thenReturn(moRef);
      ArrayManagerResource amResource = new ArrayManagerResource("adapterKind", srmContextData, am,
            Collections.<ReplicatedArrayPair> emptyList());
      assertNotNull(amResource);

      // The key must carry the adapter kind passed to the constructor unchanged and the fixed kind
      // "Array Manager".
      ResourceKey key = amResource.getResourceKey();
      assertEquals("adapterKind", key.getAdapterKind());
      assertTrue(key.isValid());
      assertEquals("Array Manager", key.getResourceKind());
   }

   @Test
   @PrepareForTest({Arrays.class, MetricsUtil.class})
   public void testGetMetricData() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ArrayManager am = mock(ArrayManager.class);
      ArrayManagerInfo amInfo = mock(ArrayManagerInfo.class);
      when(amInfo.getName()).thenReturn("amName");
      when(am.readInfo()).thenReturn(amInfo);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(am._getRef()).thenReturn(moRef);

      // After mockStatic, any unstubbed static call on these classes returns a default such as
      // null instead of running the real code.
      PowerMockito.mockStatic(Arrays.class);
      PowerMockito.mockStatic(MetricsUtil.class);
      MetricData metricData = mock(MetricData.class);
      // This stub fires only for a null first argument and the labels "Details" and "Name"; other
      // calls to createData return the mock default.
      PowerMockito.when(MetricsUtil.createData(null, new String[]  {"Details", "Name"})).thenReturn(metricData);

      List<MetricData> list = new ArrayList<MetricData>();
      list.add(metricData);
      // Arrays.asList on the single metric returns a modifiable ArrayList, so code that adds to
      // the result does not hit a fixed-size list.
      PowerMockito.when(Arrays.asList(new MetricData[] {metricData})).thenReturn(list);

      ReplicatedArrayPair ap = mock(ReplicatedArrayPair.class);
      // A mocked Exception lets the test set only the localized message the resource may read from
      // the discovery fault.
      Exception apException = mock(Exception.class);
      when(apException.getLocalizedMessage()).thenReturn("localized AP exception");

      DeviceDiscoveryStatus deviceDiscoveryStatus = mock(DeviceDiscoveryStatus.class);
      // The pair's device discovery status reports that fault, giving the resource one pair whose
      // discovery failed.
      when(deviceDiscoveryStatus.getFault()).thenReturn(apException);
      when(ap.getDeviceDiscoveryStatus()).thenReturn(deviceDiscoveryStatus);

      List<ReplicatedArrayPair> apList = new ArrayList<ReplicatedArrayPair>();
      apList.add(ap);

      ArrayManagerResource amResource = new ArrayManagerResource("adapterKind", srmContextData, am, apList);
      assertNotNull(amResource);
      // One pair with a discovery fault and the stubbed statics above together lead to exactly
      // three metrics.
      List<MetricData> metrics = amResource.getMetricData();
      assertEquals(metrics.size(), 3);
   }

   @Test
   public void testGetChildren() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      ArrayManager am = mock(ArrayManager.class);
      ArrayManagerInfo amInfo = mock(ArrayManagerInfo.class);
      when(amInfo.getName()).thenReturn("amName");
      when(am.readInfo()).thenReturn(amInfo);
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      PowerMockito.when(am._getRef()).thenReturn(moRef);
      ArrayManagerResource amResource = new ArrayManagerResource("adapterKind", srmContextData, am,
            Collections.<ReplicatedArrayPair> emptyList());
      // With an empty pair list the resource reports no children.
      assertEquals(0, amResource.getChildResources().size());
   }
}
