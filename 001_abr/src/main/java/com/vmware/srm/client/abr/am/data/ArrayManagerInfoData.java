/*
 * Describes an existing array manager: its name, its connection parameter groups, a reference to
 * its storage adapter and a reference to the manager itself. It holds the same kinds of values as
 * AddArrayManagerData, but carries _arrayManagerRef in place of the local flag. The fields are
 * plain holders with no checks, so each stays null until its setter is called.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.abr.storage.data.ConnectionParamGroup;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class ArrayManagerInfoData implements DrData
{
   private String _name;
   /**
    * Shared by reference with whoever called the setter, because the getter returns the list
    * without copying it.
    */
   private List<ConnectionParamGroup> _connectionParamGroups;
   private MoRefData _storageAdapter;
   private MoRefData _arrayManagerRef;


   public String getName()
   {
      return _name;
   }
   public void setName(String name)
   {
      this._name = name;
   }
   public List<ConnectionParamGroup> getConnectionParamGroups()
   {
      return _connectionParamGroups;
   }
   public void setConnectionParamGroups(List<ConnectionParamGroup> connectionParamGroups)
   {
      this._connectionParamGroups = connectionParamGroups;
   }
   public MoRefData getStorageAdapter()
   {
      return _storageAdapter;
   }
   public void setStorageAdapter(MoRefData storageAdapter)
   {
      this._storageAdapter = storageAdapter;
   }
   public MoRefData getArrayManagerRef()
   {
      return _arrayManagerRef;
   }
   public void setArrayManagerRef(MoRefData arrayManagerRef)
   {
      this._arrayManagerRef = arrayManagerRef;
   }

   /**
    * Lists the four fields in declaration order, one indented line each, separated by commas.
    */
   @Override
   public String toString() {
      return "ArrayManagerInfoData {" +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_connectionParamGroups = ", _connectionParamGroups), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_storageAdapter = ", _storageAdapter), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayManagerRef = ", _arrayManagerRef), false) + "\n" +
      "}";
   }
}
