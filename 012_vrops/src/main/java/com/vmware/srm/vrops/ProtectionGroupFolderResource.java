/*
 * Represents a protection group folder as one node in a resource tree. The constructor turns a
 * managed object reference into a folder stub and reads its name and reference value once. The
 * resource key joins that reference value with the site UUID. Child nodes are built from the
 * folder's child folders, and each child gets this node as its parent.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProtectionGroupFolderResource extends AbstractFolderResource{
   private SrmContextData _srmContextData;
   private String _adapterKind;
   private static final String RK_PG_FOLDER = "Protection Group Folders";
   private ProtectionGroupFolder _protectionGroupFolder;
   private String _name;
   private String _moRefId;
   
   
   public ProtectionGroupFolderResource(String adapterKind, SrmContextData srmContextData,
         ManagedObjectReference folder, AbstractFolderResource parent) {
      super(parent);
      _srmContextData = srmContextData;
      _adapterKind = adapterKind;
      // The name is read once, right after the stub is created, so later renames do not reach the
      // resource key.
      _protectionGroupFolder = (ProtectionGroupFolder) _srmContextData.getSrmFactory()
            .createStub(folder);
      _name = _protectionGroupFolder.getName();
      _moRefId = folder.getValue();
   }
   
   @Override
   public ResourceKey getResourceKey() {
      ResourceKey resource = new ResourceKey(_name, RK_PG_FOLDER, _adapterKind);
      // Appending the site UUID keeps identifiers apart when two sites hold the same reference
      // value.
      ResourceIdentifierConfig ric = new ResourceIdentifierConfig("InstanceUuid", _moRefId
            + _srmContextData.getSiteUuid(), true);
      resource.addIdentifier(ric);
      return resource;
   }

   @Override
   public List<ResourceInterface> getChildResources() {
      ManagedObjectReference[] childFoldersMoRefs = _protectionGroupFolder
            .listChildProtectionGroupFolders();
      // A null array means no child folders, so an empty list is returned.
      if (childFoldersMoRefs == null) {
         return Collections.emptyList();
      }
      List<ResourceInterface> children = new ArrayList<ResourceInterface>();
      for (ManagedObjectReference childMoRef : childFoldersMoRefs) {
         // Each child builds its own stub, and grandchildren are fetched only when that child's
         // getChildResources runs.
         ProtectionGroupFolderResource folderResource = new ProtectionGroupFolderResource(
               _adapterKind, _srmContextData, childMoRef, this);
         children.add(folderResource);
      }
      return children;
   }
   
   @Override
   protected String getName(){
     // The match ignores case and changes only the display name, while getResourceKey still uses
     // the raw name.
     if(_name.equalsIgnoreCase("_replicationRoot")){
       return "Replication Root Folder";
     }
     return _name;
   }   
}
