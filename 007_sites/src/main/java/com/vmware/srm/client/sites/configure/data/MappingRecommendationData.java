/*
 * Holds the placement recommendations for one VM. It stores the VM reference, a primary and a
 * non-primary folder reference, a primary and a non-primary resource pool reference, an array of
 * network recommendations, a conflict flag, and the names of the primary folder and the primary
 * resource pool. It is a DrData carrier with plain getters and setters and no logic, so each field
 * is filled independently and nothing keeps a name in step with its reference. toString lists all
 * nine fields in declaration order.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Data for resource recommendations for a single VM.
 */
public class MappingRecommendationData implements DrData {

   /**
    * The VM these recommendations belong to; null until setVmRef is called.
    */
   private MoRefData _vmRef;

   /**
    * Folder and resource pool each come as two separate references, one with the primary prefix
    * and one without. Setting one member of a pair leaves the other unchanged, and either may be
    * null.
    */
   private MoRefData _primaryFolder;
   private MoRefData _folder;
   private MoRefData _primaryResourcePool;
   private MoRefData _resourcePool;
   /**
    * Array type from the InventoryMapper binding, held by reference: the setter stores the
    * caller's array and the getter returns that same array.
    */
   private InventoryMapper.NetworkRecommendation[] _networkRecommendations;

   /**
    * Defaults to false, so an object whose setConflict was never called reads as having no
    * conflict.
    */
   private boolean _conflict;

   // Name of the primary folder.
   private String _primaryFolderName;

   // Name of the primary resource pool.
   private String _primaryResourcePoolName;

   public MoRefData getVmRef() {
      return _vmRef;
   }

   public void setVmRef(MoRefData vmRef) {
      _vmRef = vmRef;
   }

   public MoRefData getPrimaryFolder() {
      return _primaryFolder;
   }

   public void setPrimaryFolder(MoRefData primaryFolder) {
      this._primaryFolder = primaryFolder;
   }

   public MoRefData getFolder() {
      return _folder;
   }

   public void setFolder(MoRefData folder) {
      this._folder = folder;
   }

   public MoRefData getPrimaryResourcePool() {
      return _primaryResourcePool;
   }

   public void setPrimaryResourcePool(MoRefData primaryResourcePool) {
      this._primaryResourcePool = primaryResourcePool;
   }

   public MoRefData getResourcePool() {
      return _resourcePool;
   }

   public void setResourcePool(MoRefData resourcePool) {
      this._resourcePool = resourcePool;
   }

   public InventoryMapper.NetworkRecommendation[] getNetworkRecommendations() {
      return _networkRecommendations;
   }

   public void setNetworkRecommendations(
            InventoryMapper.NetworkRecommendation[] networkRecommendations) {
      this._networkRecommendations = networkRecommendations;
   }

   public boolean isConflict() {
      return _conflict;
   }

   public void setConflict(boolean conflict) {
      this._conflict = conflict;
   }

   public String getPrimaryFolderName() {
      return _primaryFolderName;
   }

   public void setPrimaryFolderName(String primaryFolderName) {
      this._primaryFolderName = primaryFolderName;
   }

   public String getPrimaryResourcePoolName() {
      return _primaryResourcePoolName;
   }

   public void setPrimaryResourcePoolName(String primaryResourcePoolName) {
      this._primaryResourcePoolName = primaryResourcePoolName;
   }

   @Override
   public String toString() {
      // Prints all nine fields in declaration order, each labelled with its field name. The
      // boolean _conflict goes through the same toStringMemberObject helper as the object fields.
      return "MappingRecommendationData {"
               + StringUtil
                        .indent("\n"
                                 + StringUtils.toStringMemberObject("_vmRef = ",
                                          _vmRef), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_primaryFolder = ",
                                 _primaryFolder), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_folder = ",
                                 _folder), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_primaryResourcePool = ",
                                 _primaryResourcePool), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_resourcePool = ",
                                 _resourcePool), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_networkRecommendations = ",
                                 _networkRecommendations), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_conflict = ",
                                 _conflict), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_primaryFolderName = ",
                                 _primaryFolderName), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_primaryResourcePoolName = ",
                                 _primaryResourcePoolName), false) + "\n" + "}";
   }
}
