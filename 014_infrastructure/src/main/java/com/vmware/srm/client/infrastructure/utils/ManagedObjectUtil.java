package com.vmware.srm.client.infrastructure.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Objects;

/** Type, name and equality of managed object references. */
public class ManagedObjectUtil {

   /** Whether the vmodl type of ref is type or one of its subtypes; false for null or unknown. */
   public static boolean isOfType(ManagedObjectReference ref, Class<? extends ManagedObject> type) {
      if (ref == null || ref.getType() == null) {
         return false;
      }
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ref.getType());
      return vmodlType != null && type.isAssignableFrom(vmodlType.getTypeClass());
   }

   /** The "name" property of the object. */
   public static Promise<String> getName(SrmServersView view, ManagedObjectReference ref) {
      return PCUtil.retrieveProperty(view, ref, "name");
   }

   /** Same type, value and server guid; two nulls are equal. */
   public static boolean areEqual(ManagedObjectReference a, ManagedObjectReference b) {
      if (a == null || b == null) {
         return a == b;
      }
      return Objects.equals(a.getType(), b.getType()) && Objects.equals(a.getValue(), b.getValue())
            && Objects.equals(a.getServerGuid(), b.getServerGuid());
   }

   /** Whether the folder is a datacenter folder (group-d...), one that holds datacenters. */
   public static boolean isDatacenterFolder(MoRefData folder) {
      return isOfType(folder, Folder.class) && folder.getValue().startsWith("group-d");
   }
}
