/*
 * Unit tests for RecoveryPlanFolderResource. Each test builds the same fixture: a mocked context
 * returns a mocked factory, the factory returns a folder stub for the test's folder reference, and
 * the stub is named "fol1". The tests then check construction, the resource key's adapter kind and
 * kind, the child count when one subfolder exists, the name passthrough, and the mapping of the
 * root folder's name to a display name.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Runs the tests with PowerMockRunner, which uses PowerMock's Mockito support for stubbing.
 */
@RunWith(PowerMockRunner.class)
public class RecoveryPlanFolderResourceTest {

    @Test
    public void testConstructor() {
        SrmContextData context = Mockito.mock(SrmContextData.class);
        // The parent folder resource is a bare mock passed as the constructor's fourth argument.
        AbstractFolderResource parent = Mockito.mock(AbstractFolderResource.class);
        ManagedObjectReference folder = Mockito.mock(ManagedObjectReference.class);
        SrmFactory factory = Mockito.mock(SrmFactory.class);
        PowerMockito.when(context.getSrmFactory()).thenReturn(factory);
        RecoveryPlanFolder folderStub = Mockito.mock(RecoveryPlanFolder.class);
        // createStub is stubbed only for this folder reference; any other reference gets the
        // Mockito default of null.
        PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
        // The folder name that testGetName later expects back unchanged.
        PowerMockito.when(folderStub.getName()).thenReturn("fol1");

        RecoveryPlanFolderResource folderResource = new RecoveryPlanFolderResource("adapterKind", context, folder, parent);
        Assert.assertNotNull(folderResource);
    }

    @Test
    public void testGetResourceKey() {
        SrmContextData context = Mockito.mock(SrmContextData.class);
        AbstractFolderResource parent = Mockito.mock(AbstractFolderResource.class);
        ManagedObjectReference folder = Mockito.mock(ManagedObjectReference.class);
        SrmFactory factory = Mockito.mock(SrmFactory.class);
        PowerMockito.when(context.getSrmFactory()).thenReturn(factory);
        RecoveryPlanFolder folderStub = Mockito.mock(RecoveryPlanFolder.class);
        PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
        PowerMockito.when(folderStub.getName()).thenReturn("fol1");

        RecoveryPlanFolderResource folderResource = new RecoveryPlanFolderResource("adapterKind", context, folder, parent);

        ResourceKey key = folderResource.getResourceKey();
        Assert.assertEquals("adapterKind", key.getAdapterKind());
        Assert.assertTrue(key.isValid());
        // Expects folders to use the "Recovery Plan Folders" resource kind.
        Assert.assertEquals("Recovery Plan Folders", key.getResourceKind());
    }

    @Test
    public void testGetChildren() {
        SrmContextData context = Mockito.mock(SrmContextData.class);
        AbstractFolderResource parent = Mockito.mock(AbstractFolderResource.class);
        ManagedObjectReference folder = Mockito.mock(ManagedObjectReference.class);
        SrmFactory factory = Mockito.mock(SrmFactory.class);
        PowerMockito.when(context.getSrmFactory()).thenReturn(factory);
        RecoveryPlanFolder folderStub = Mockito.mock(RecoveryPlanFolder.class);
        PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
        PowerMockito.when(folderStub.getName()).thenReturn("fol1");
        ManagedObjectReference moRef = Mockito.mock(ManagedObjectReference.class);
        // Exposes exactly one child folder reference, for which a separate stub named "fol2" is
        // registered.
        PowerMockito.when(folderStub.listChildRecoveryPlanFolders()).thenReturn(new ManagedObjectReference[] {moRef});
        RecoveryPlanFolder childStub = Mockito.mock(RecoveryPlanFolder.class);
        PowerMockito.when(factory.createStub(moRef)).thenReturn(childStub);
        PowerMockito.when(childStub.getName()).thenReturn("fol2");

        RecoveryPlanFolderResource folderResource = new RecoveryPlanFolderResource("adapterKind", context, folder, parent);
        // Expects one child resource, built from the single subfolder reference.
        Assert.assertEquals(1, folderResource.getChildResources().size());
    }

    @Test
    public void testGetName() {
        SrmContextData context = Mockito.mock(SrmContextData.class);
        AbstractFolderResource parent = Mockito.mock(AbstractFolderResource.class);
        ManagedObjectReference folder = Mockito.mock(ManagedObjectReference.class);
        SrmFactory factory = Mockito.mock(SrmFactory.class);
        PowerMockito.when(context.getSrmFactory()).thenReturn(factory);
        RecoveryPlanFolder folderStub = Mockito.mock(RecoveryPlanFolder.class);
        PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
        PowerMockito.when(folderStub.getName()).thenReturn("fol1");

        RecoveryPlanFolderResource folderResource = new RecoveryPlanFolderResource("adapterKind", context, folder, parent);
        // Expects an ordinary folder name to be returned as-is.
        Assert.assertEquals("fol1", folderResource.getName());
    }

    @Test
    public void testGetNameRootFolder() {
        SrmContextData context = Mockito.mock(SrmContextData.class);
        AbstractFolderResource parent = Mockito.mock(AbstractFolderResource.class);
        ManagedObjectReference folder = Mockito.mock(ManagedObjectReference.class);
        SrmFactory factory = Mockito.mock(SrmFactory.class);
        PowerMockito.when(context.getSrmFactory()).thenReturn(factory);
        RecoveryPlanFolder folderStub = Mockito.mock(RecoveryPlanFolder.class);
        PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
        // Uses the internal root folder name to exercise the display-name mapping.
        PowerMockito.when(folderStub.getName()).thenReturn("_recoveryRoot");

        RecoveryPlanFolderResource folderResource = new RecoveryPlanFolderResource("adapterKind", context, folder, parent);
        // Expects the same readable label that RecoveryPlanResource reports for a plan whose
        // parent is the root folder.
        Assert.assertEquals("Recovery Root Folder", folderResource.getName());
    }
}
