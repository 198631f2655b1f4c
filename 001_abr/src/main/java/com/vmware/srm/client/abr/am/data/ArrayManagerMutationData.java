/*
 * Describes one change to apply to an existing array manager. _arrayManagerRef says which manager,
 * _mutationType says what kind of change, and the connection parameter groups and name go with
 * that change. Nothing here ties the other fields to the type, so a caller can set connection
 * parameters and a name for any of the three mutation types. Any field that is never set stays
 * null.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.abr.storage.data.ConnectionParamGroup;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class ArrayManagerMutationData implements DrData
{
   private MoRefData _arrayManagerRef;
   /**
    * Holds DiscoverArrayPairs, Delete or Edit, or null when it has never been set.
    */
   private ArrayManagerMutationType _mutationType;
   private List<ConnectionParamGroup> _connectionParams;
   private String _arrayManagerName;

   public MoRefData getArrayManagerRef()
   {
      return _arrayManagerRef;
   }
   public void setArrayManagerRef(MoRefData arrayManagerRef)
   {
      this._arrayManagerRef = arrayManagerRef;
   }
   public ArrayManagerMutationType getMutationType()
   {
      return _mutationType;
   }
   public void setMutationType(ArrayManagerMutationType mutationType)
   {
      this._mutationType = mutationType;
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
    * The mutation type is printed through ArrayManagerMutationType.toString, so it shows up as its
    * own nested block rather than a bare constant name.
    */
   @Override
   public String toString() {
      return "ArrayManagerMutationData {" +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayManagerRef = ", _arrayManagerRef), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_mutationType = ", _mutationType), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_connectionParams = ", _connectionParams), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayManagerName = ", _arrayManagerName), false) + "\n" +
      "}";
   }
}
