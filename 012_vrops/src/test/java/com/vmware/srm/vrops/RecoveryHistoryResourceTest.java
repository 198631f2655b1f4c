/*
 * Unit tests for RecoveryHistoryResource, built from a mocked context and a mocked RecoveryResult.
 * They check construction, the resource key's adapter kind and kind, and the number of metrics
 * produced.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.vim.binding.drextapi.RecoveryPlan;
import com.vmware.vim.binding.drextapi.RecoveryResult;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class RecoveryHistoryResourceTest {

    @Test
    public void testConstructor() {
        SrmContextData srmContextData = Mockito.mock(SrmContextData.class);
        // An unstubbed mock returns default values, so the key is 0 and the name and run mode are
        // null. That is enough to construct the resource and build its key.
        RecoveryResult result = Mockito.mock(RecoveryResult.class);
        RecoveryHistoryResource vmResource = new RecoveryHistoryResource("adapterKind", srmContextData, result);
        Assert.assertNotNull(vmResource);
    }

    @Test
    public void testGetResourceKey() {
        SrmContextData srmContextData = Mockito.mock(SrmContextData.class);
        RecoveryResult result = Mockito.mock(RecoveryResult.class);
        RecoveryHistoryResource vmResource = new RecoveryHistoryResource("adapterKind", srmContextData, result);
        ResourceKey key = vmResource.getResourceKey();
        Assert.assertEquals("adapterKind", key.getAdapterKind());
        Assert.assertTrue(key.isValid());
        Assert.assertEquals("Recovery History", key.getResourceKind());
    }

    @Test
    @PrepareForTest({RecoveryResult.ResultState.class, RecoveryPlan.RecoveryMode.class })
    public void testGetMetricData() {
        SrmContextData srmContextData = Mockito.mock(SrmContextData.class);
        RecoveryResult result = Mockito.mock(RecoveryResult.class);
        // getMetricData calls name() on the result state and run mode, so both must return
        // non-null mocks or the call throws.
        RecoveryResult.ResultState state = Mockito.mock(RecoveryResult.ResultState.class);
        PowerMockito.when(result.getResultState()).thenReturn(state);
        RecoveryPlan.RecoveryMode mode = Mockito.mock(RecoveryPlan.RecoveryMode.class);
        PowerMockito.when(result.getRunMode()).thenReturn(mode);
        RecoveryHistoryResource vmResource = new RecoveryHistoryResource("adapterKind", srmContextData, result);
        List<MetricData> metrics = vmResource.getMetricData();
        // Twelve is the seven detail metrics plus the five VM-count metrics.
        Assert.assertEquals(12, metrics.size());
    }
}
