/*
 * Unit tests for ProtectionGroupResource built from Mockito mocks and run under the PowerMock
 * JUnit runner. Each test wires the same chain: the context returns a mock factory, the factory
 * maps the group moRef to a mock group stub, and the stub returns a mock Info, which is what the
 * constructor needs. Metric tests also map a folder moRef to a mock folder so getMetricData can
 * resolve the parent folder name. They then vary checkConfigured, the protection state and the
 * folder name to drive different status and folder branches. Unstubbed calls fall back to Mockito
 * defaults, such as false for checkConfigured and null for names.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.mockito.Mockito.mock;
import static org.powermock.api.mockito.PowerMockito.when;

/**
 * PowerMockRunner hosts the tests; stubbing uses PowerMockito.when on plain Mockito mocks, and no
 * static or final mocking is prepared in this class.
 */
@RunWith(PowerMockRunner.class)
public class ProtectionGroupResourceTest {

    @Test
    public void testConstructor() {
        // The constructor calls getSrmFactory, createStub and getInfo in turn; leaving any of
        // these three unstubbed makes it dereference null.
        SrmContextData srmContextData = mock(SrmContextData.class);
        ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
        SrmFactory factory = mock(SrmFactory.class);
        when(srmContextData.getSrmFactory()).thenReturn(factory);
        ProtectionGroup groupStub = mock(ProtectionGroup.class);
        when(factory.createStub(pgMoRef)).thenReturn(groupStub);
        ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
        when(groupStub.getInfo()).thenReturn(pgInfo);

        // Only checks that construction completes with a mock Info whose name is null.
        ProtectionGroupResource groupResource = new ProtectionGroupResource("adapterKind", srmContextData, pgMoRef);
        Assert.assertNotNull(groupResource);
    }

    @Test
    public void testGetResourceKey() {
        SrmContextData srmContextData = mock(SrmContextData.class);
        ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
        SrmFactory factory = mock(SrmFactory.class);
        when(srmContextData.getSrmFactory()).thenReturn(factory);
        ProtectionGroup groupStub = mock(ProtectionGroup.class);
        when(factory.createStub(pgMoRef)).thenReturn(groupStub);
        ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
        when(groupStub.getInfo()).thenReturn(pgInfo);

        ProtectionGroupResource groupResource = new ProtectionGroupResource("adapterKind", srmContextData, pgMoRef);
        // The key's name and identifier come from unstubbed mocks, so only the adapter kind,
        // resource kind and validity are checked.
        ResourceKey key = groupResource.getResourceKey();

        Assert.assertEquals("adapterKind", key.getAdapterKind());
        Assert.assertTrue(key.isValid());
        Assert.assertEquals("Protection Groups", key.getResourceKind());
    }

    @Test
    public void testGetChildrenNoChildren() {
        SrmContextData srmContextData = mock(SrmContextData.class);
        ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
        SrmFactory factory = mock(SrmFactory.class);
        when(srmContextData.getSrmFactory()).thenReturn(factory);
        ProtectionGroup groupStub = mock(ProtectionGroup.class);
        when(factory.createStub(pgMoRef)).thenReturn(groupStub);
        ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
        when(groupStub.getInfo()).thenReturn(pgInfo);

        ProtectionGroupResource groupResource = new ProtectionGroupResource("adapterKind", srmContextData, pgMoRef);
        // listProtectedVms is unstubbed, so the stub returns Mockito's default for the array and
        // getChildResources must yield an empty list rather than fail.
        Assert.assertEquals(0, groupResource.getChildResources().size());
    }

    @Test
    public void testGetChildrenSomeChildren() {
        SrmContextData srmContextData = mock(SrmContextData.class);
        ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
        SrmFactory factory = mock(SrmFactory.class);
        when(srmContextData.getSrmFactory()).thenReturn(factory);
        ProtectionGroup groupStub = mock(ProtectionGroup.class);
        when(factory.createStub(pgMoRef)).thenReturn(groupStub);
        ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
        when(groupStub.getInfo()).thenReturn(pgInfo);

        ProtectionGroup.ProtectedVm vm = mock(ProtectionGroup.ProtectedVm.class);
        // One protected VM must produce one child; getPlaceholderVmInfo is unstubbed, so the child
        // is built with the mock's default placeholder result.
        when(groupStub.listProtectedVms()).thenReturn(new ProtectionGroup.ProtectedVm[]{vm});
        ManagedObjectReference vmMoRef = mock(ManagedObjectReference.class);
        // getVm returns a mock reference for any code that asks this VM for its moRef while the
        // child is built.
        when(vm.getVm()).thenReturn(vmMoRef);

        ProtectionGroupResource groupResource = new ProtectionGroupResource("adapterKind", srmContextData, pgMoRef);
        Assert.assertEquals(1, groupResource.getChildResources().size());
    }

    @Test
    public void testGetMetricDataNotConfigured() throws NotSupported, InvalidState {
        SrmContextData srmContextData = mock(SrmContextData.class);
        ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
        SrmFactory factory = mock(SrmFactory.class);
        when(srmContextData.getSrmFactory()).thenReturn(factory);
        ProtectionGroup groupStub = mock(ProtectionGroup.class);
        when(factory.createStub(pgMoRef)).thenReturn(groupStub);
        ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
        when(groupStub.getInfo()).thenReturn(pgInfo);

        // The parent folder moRef is mapped to a second stub by the same factory mock; createStub
        // is stubbed per argument, so the group and folder lookups return different objects.
        ManagedObjectReference folderMoRef = mock(ManagedObjectReference.class);
        when(groupStub.getParentFolder()).thenReturn(folderMoRef);
        ProtectionGroupFolder folder = mock(ProtectionGroupFolder.class);
        when(folder.getName()).thenReturn("folder1");
        when(factory.createStub(folderMoRef)).thenReturn(folder);

        ProtectionGroup.ProtectedVm vm = mock(ProtectionGroup.ProtectedVm.class);
        // checkConfigured is unstubbed and returns false, so the status becomes "Not configured"
        // and getProtectionState is never reached; the one-element VM array gives a VM count of 1.
        when(groupStub.listProtectedVms()).thenReturn(new ProtectionGroup.ProtectedVm[]{vm});

        ProtectionGroupResource groupResource = new ProtectionGroupResource("adapterKind", srmContextData, pgMoRef);
        List<MetricData> metrics = groupResource.getMetricData();
        // Six metrics regardless of branch; index 3 is the folder entry because name, status and
        // type come first.
        Assert.assertEquals(6, metrics.size());
        Assert.assertEquals("folder1", metrics.get(3).getStringValue());
    }

    /**
     * The throws clause is needed because when(groupStub.checkConfigured()) invokes a method that
     * declares these checked faults.
     */
    @Test
    public void testGetMetricDataFailedOver() throws NotSupported, InvalidState {
        SrmContextData srmContextData = mock(SrmContextData.class);
        ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
        SrmFactory factory = mock(SrmFactory.class);
        when(srmContextData.getSrmFactory()).thenReturn(factory);
        ProtectionGroup groupStub = mock(ProtectionGroup.class);
        when(factory.createStub(pgMoRef)).thenReturn(groupStub);
        ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
        when(groupStub.getInfo()).thenReturn(pgInfo);

        // A configured group in the failedOver state takes the healthy branch, so the status is
        // "OK"; the status entry itself is not asserted.
        when(groupStub.checkConfigured()).thenReturn(true);
        when(groupStub.getProtectionState()).thenReturn(ProtectionGroup.ProtectionState.failedOver);

        ManagedObjectReference folderMoRef = mock(ManagedObjectReference.class);
        when(groupStub.getParentFolder()).thenReturn(folderMoRef);
        ProtectionGroupFolder folder = mock(ProtectionGroupFolder.class);
        when(folder.getName()).thenReturn("folder1");
        when(factory.createStub(folderMoRef)).thenReturn(folder);

        ProtectionGroupResource groupResource = new ProtectionGroupResource("adapterKind", srmContextData, pgMoRef);
        List<MetricData> metrics = groupResource.getMetricData();
        Assert.assertEquals(6, metrics.size());
        Assert.assertEquals("folder1", metrics.get(3).getStringValue());
    }

    @Test
    public void testGetMetricDataTesting() throws NotSupported, InvalidState {
        SrmContextData srmContextData = mock(SrmContextData.class);
        ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
        SrmFactory factory = mock(SrmFactory.class);
        when(srmContextData.getSrmFactory()).thenReturn(factory);
        ProtectionGroup groupStub = mock(ProtectionGroup.class);
        when(factory.createStub(pgMoRef)).thenReturn(groupStub);
        ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
        when(groupStub.getInfo()).thenReturn(pgInfo);

        when(groupStub.checkConfigured()).thenReturn(true);
        // testing is one of the states reported through its own toString instead of "OK".
        when(groupStub.getProtectionState()).thenReturn(ProtectionGroup.ProtectionState.testing);

        ManagedObjectReference folderMoRef = mock(ManagedObjectReference.class);
        when(groupStub.getParentFolder()).thenReturn(folderMoRef);
        ProtectionGroupFolder folder = mock(ProtectionGroupFolder.class);
        when(folder.getName()).thenReturn("folder1");
        when(factory.createStub(folderMoRef)).thenReturn(folder);

        ProtectionGroupResource groupResource = new ProtectionGroupResource("adapterKind", srmContextData, pgMoRef);
        List<MetricData> metrics = groupResource.getMetricData();
        Assert.assertEquals(6, metrics.size());
        Assert.assertEquals("folder1", metrics.get(3).getStringValue());
    }

    @Test
    public void testGetMetricDataNegative() throws NotSupported, InvalidState {
        SrmContextData srmContextData = mock(SrmContextData.class);
        ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
        SrmFactory factory = mock(SrmFactory.class);
        when(srmContextData.getSrmFactory()).thenReturn(factory);
        ProtectionGroup groupStub = mock(ProtectionGroup.class);
        when(factory.createStub(pgMoRef)).thenReturn(groupStub);
        ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
        when(groupStub.getInfo()).thenReturn(pgInfo);

        // checkConfigured throws NotSupported, which getMetricData catches and logs; the status
        // stays empty and falls back to the stubbed testing state, and the method must still
        // return all six metrics.
        when(groupStub.checkConfigured()).thenThrow(NotSupported.class);
        when(groupStub.getProtectionState()).thenReturn(ProtectionGroup.ProtectionState.testing);

        ManagedObjectReference folderMoRef = mock(ManagedObjectReference.class);
        when(groupStub.getParentFolder()).thenReturn(folderMoRef);
        ProtectionGroupFolder folder = mock(ProtectionGroupFolder.class);
        when(folder.getName()).thenReturn("folder1");
        when(factory.createStub(folderMoRef)).thenReturn(folder);

        ProtectionGroupResource groupResource = new ProtectionGroupResource("adapterKind", srmContextData, pgMoRef);
        List<MetricData> metrics = groupResource.getMetricData();
        Assert.assertEquals(6, metrics.size());
        Assert.assertEquals("folder1", metrics.get(3).getStringValue());
    }


    @Test
    public void testGetMetricDataRootFolderParent() throws NotSupported, InvalidState {
        SrmContextData srmContextData = mock(SrmContextData.class);
        ManagedObjectReference pgMoRef = mock(ManagedObjectReference.class);
        SrmFactory factory = mock(SrmFactory.class);
        when(srmContextData.getSrmFactory()).thenReturn(factory);
        ProtectionGroup groupStub = mock(ProtectionGroup.class);
        when(factory.createStub(pgMoRef)).thenReturn(groupStub);
        ProtectionGroup.Info pgInfo = mock(ProtectionGroup.Info.class);
        when(groupStub.getInfo()).thenReturn(pgInfo);

        ManagedObjectReference folderMoRef = mock(ManagedObjectReference.class);
        when(groupStub.getParentFolder()).thenReturn(folderMoRef);
        ProtectionGroupFolder folder = mock(ProtectionGroupFolder.class);
        // The internal root folder name must come out as the display label in the folder entry at
        // index 3.
        when(folder.getName()).thenReturn("_replicationRoot");
        when(factory.createStub(folderMoRef)).thenReturn(folder);

        ProtectionGroupResource groupResource = new ProtectionGroupResource("adapterKind", srmContextData, pgMoRef);
        List<MetricData> metrics = groupResource.getMetricData();
        Assert.assertEquals(6, metrics.size());
        Assert.assertEquals("Replication Root Folder", metrics.get(3).getStringValue());
    }
}
