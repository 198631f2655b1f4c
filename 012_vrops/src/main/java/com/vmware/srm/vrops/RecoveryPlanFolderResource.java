/*
 * Wraps one SRM recovery plan folder as an adapter resource. The constructor fetches a stub for
 * the folder and reads its name a single time. getResourceKey builds the key from that name and a
 * site-scoped id. getChildResources creates one resource per direct sub-folder, each with this
 * folder as parent and the same context and adapter kind.
 */
package com.vmware.srm.vrops;

import static com.vmware.srm.vrops.util.Constants.RECOVERY_ROOT;
import static com.vmware.srm.vrops.util.Constants.RECOVERY_ROOT_UI;
import static com.vmware.srm.vrops.util.Constants.RI_INSTANCE_UUID;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Node in the recovery plan folder tree. Its children are only sub-folders, never the plans inside
 * it.
 */
public class RecoveryPlanFolderResource extends AbstractFolderResource {
   private static final String RK_RP_FOLDER = "Recovery Plan Folders";

   private final SrmContextData _srmContextData;
   private final String _adapterKind;
   private final RecoveryPlanFolder _recoveryPlanFolder;
   private final String _name;
   private final String _moRefId;

   public RecoveryPlanFolderResource(String adapterKind, SrmContextData srmContextData,
         ManagedObjectReference folder, AbstractFolderResource parent) {
      super(parent);
      _srmContextData = srmContextData;
      _adapterKind = adapterKind;
      // The name is read once, here.
      _recoveryPlanFolder = (RecoveryPlanFolder) _srmContextData.getSrmFactory().createStub(folder);
      _name = _recoveryPlanFolder.getName();
      _moRefId = folder.getValue();
   }

   @Override
   public ResourceKey getResourceKey() {
      ResourceKey resource = new ResourceKey(_name, RK_RP_FOLDER, _adapterKind);
      // The id joins the folder's moref value and the site uuid with no separator, e.g. value f-1
      // and uuid u9 give f-1u9, so equal folder ids on two sites stay distinct.
      resource.addIdentifier(
            new ResourceIdentifierConfig(RI_INSTANCE_UUID, _moRefId + _srmContextData.getSiteUuid(), true));
      return resource;
   }

   @Override
   public List<ResourceInterface> getChildResources() {
      List<ResourceInterface> children = new ArrayList<>();
      // The folder stub is asked again on every call; no list is kept between calls.
      ManagedObjectReference[] childFoldersMoRefs = _recoveryPlanFolder.listChildRecoveryPlanFolders();
      // A null array means no sub-folders.
      if (childFoldersMoRefs != null) {
         for (ManagedObjectReference childMoRef : childFoldersMoRefs) {
            // Each child's constructor makes its own stub and reads the child's name.
            children.add(new RecoveryPlanFolderResource(_adapterKind, _srmContextData, childMoRef, this));
         }
      }
      return children;
   }

   @Override
   protected String getName() {
      // The internal root name is shown with a readable label.
      return RECOVERY_ROOT.equalsIgnoreCase(_name) ? RECOVERY_ROOT_UI : _name;
   }
}
