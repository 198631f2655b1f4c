/*
 * Holds the inputs for adding an array manager: whether it is local, a reference to its storage
 * adapter, its connection parameter groups and its name. Callers fill it through the setters and
 * read it back through the getters. Nothing is checked or defaulted, so the reference, list and
 * name stay null and _local stays false until they are set.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.abr.storage.data.ConnectionParamGroup;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class AddArrayManagerData implements DrData
{
   private boolean _local;
   private MoRefData _storageAdapterRef;
   /**
    * The getter hands back the same list object the setter received, so later edits by either side
    * show up in both.
    */
   private List<ConnectionParamGroup> _connectionParams;
   private String _arrayManagerName;

   public boolean isLocal()
   {
      return _local;
   }
   public void setLocal(boolean local)
   {
      this._local = local;
   }
   public MoRefData getStorageAdapterRef()
   {
      return _storageAdapterRef;
   }
   public void setStorageAdapterRef(MoRefData storageAdapterRef)
   {
      this._storageAdapterRef = storageAdapterRef;
   }
   public List<ConnectionParamGroup> getConnectionParams()
   {
      return _connectionParams;
   }
   public void setConnectionParams(List<ConnectionParamGroup> connectionParams)
   {
      this._connectionParams = connectionParams;
   }
   public String getArrayManagerName()
   {
      return _arrayManagerName;
   }
   public void setArrayManagerName(String arrayManagerName)
   {
      this._arrayManagerName = arrayManagerName;
   }

   /**
    * Prints each field on its own indented line, in declaration order and separated by commas,
    * with a label taken from the field name.
    */
   @Override
   public String toString() {
      return "AddArrayManagerData {" +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_local = ", _local), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_storageAdapterRef = ", _storageAdapterRef), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_connectionParams = ", _connectionParams), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayManagerName = ", _arrayManagerName), false) + "\n" +
      "}";
   }
}
