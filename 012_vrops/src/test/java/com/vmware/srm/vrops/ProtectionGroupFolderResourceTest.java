/*
 * Unit tests for ProtectionGroupFolderResource. Each test gives SrmContextData a mocked SrmFactory
 * whose createStub turns the folder reference into a mocked ProtectionGroupFolder stub with a
 * stubbed name. The resource is built from that reference and a mocked parent folder resource. The
 * tests check the resource key, the child count produced from the stub's child folder references,
 * and how the folder name is presented, including the root folder's display name.
 */
package com.vmware.srm.vrops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class ProtectionGroupFolderResourceTest {

   @Test
   public void testConstructor() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      AbstractFolderResource parent = mock(AbstractFolderResource.class);
      ManagedObjectReference folder = mock(ManagedObjectReference.class);
      SrmFactory factory = mock(SrmFactory.class);
      // The factory is reached through the context data, so it must be stubbed before the
      // constructor runs.
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      ProtectionGroupFolder folderStub = mock(ProtectionGroupFolder.class);
      // createStub matches this exact mock reference, since mocks compare by identity, so only the
      // folder under test gets folderStub.
      PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
      // Every setup stubs the name, because testGetName shows the resource reports the stub's
      // name.
      PowerMockito.when(folderStub.getName()).thenReturn("fol1");
      ProtectionGroupFolderResource folderResource = new ProtectionGroupFolderResource("adapterKind", srmContextData,
            folder, parent);
      assertNotNull(folderResource);
   }

   @Test
   public void testGetResourceKey() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      AbstractFolderResource parent = mock(AbstractFolderResource.class);
      ManagedObjectReference folder = mock(ManagedObjectReference.class);
      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      ProtectionGroupFolder folderStub = mock(ProtectionGroupFolder.class);
      PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
      PowerMockito.when(folderStub.getName()).thenReturn("fol1");
      ProtectionGroupFolderResource folderResource = new ProtectionGroupFolderResource("adapterKind", srmContextData,
            folder, parent);
      ResourceKey key = folderResource.getResourceKey();
      assertEquals("adapterKind", key.getAdapterKind());
      assertTrue(key.isValid());
      // The key must keep the supplied adapter kind, be valid, and use the fixed kind "Protection
      // Group Folders".
      assertEquals("Protection Group Folders", key.getResourceKind());
   }

   @Test
   public void testGetChildren() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      AbstractFolderResource parent = mock(AbstractFolderResource.class);
      ManagedObjectReference folder = mock(ManagedObjectReference.class);
      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      ProtectionGroupFolder folderStub = mock(ProtectionGroupFolder.class);
      PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
      PowerMockito.when(folderStub.getName()).thenReturn("fol1");
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      // The folder lists one child reference; without this stub the mocked list call returns null.
      PowerMockito.when(folderStub.listChildProtectionGroupFolders()).thenReturn(new ManagedObjectReference[] {moRef});
      ProtectionGroupFolder childStub = mock(ProtectionGroupFolder.class);
      // The child reference gets its own stub and name so a child resource can be built from it
      // through the same factory.
      PowerMockito.when(factory.createStub(moRef)).thenReturn(childStub);
      PowerMockito.when(childStub.getName()).thenReturn("fol2");

      ProtectionGroupFolderResource folderResource = new ProtectionGroupFolderResource("adapterKind", srmContextData,
            folder, parent);

      // One listed child reference yields exactly one child resource.
      assertEquals(1, folderResource.getChildResources().size());
   }

   @Test
   public void testGetName() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      AbstractFolderResource parent = mock(AbstractFolderResource.class);
      ManagedObjectReference folder = mock(ManagedObjectReference.class);
      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      ProtectionGroupFolder folderStub = mock(ProtectionGroupFolder.class);
      PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
      PowerMockito.when(folderStub.getName()).thenReturn("fol1");

      ProtectionGroupFolderResource folderResource = new ProtectionGroupFolderResource("adapterKind", srmContextData,
            folder, parent);

      // An ordinary folder name such as "fol1" is returned unchanged.
      assertEquals("fol1", folderResource.getName());
   }

   @Test
   public void testGetNameRootFolder() {
      SrmContextData srmContextData = mock(SrmContextData.class);
      AbstractFolderResource parent = mock(AbstractFolderResource.class);
      ManagedObjectReference folder = mock(ManagedObjectReference.class);
      SrmFactory factory = mock(SrmFactory.class);
      PowerMockito.when(srmContextData.getSrmFactory()).thenReturn(factory);
      ProtectionGroupFolder folderStub = mock(ProtectionGroupFolder.class);
      PowerMockito.when(factory.createStub(folder)).thenReturn(folderStub);
      // "_replicationRoot" is the internal name this test gives the root folder stub.
      PowerMockito.when(folderStub.getName()).thenReturn("_replicationRoot");

      ProtectionGroupFolderResource folderResource = new ProtectionGroupFolderResource("adapterKind", srmContextData,
            folder, parent);

      // For that name the resource reports the display name "Replication Root Folder" instead of
      // the raw name.
      assertEquals("Replication Root Folder", folderResource.getName());
   }

}
