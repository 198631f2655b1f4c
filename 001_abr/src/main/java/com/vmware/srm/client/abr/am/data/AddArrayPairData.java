/*
 * Carries two array identifiers, one for an array and one for its peer, with plain accessors and a
 * multi-line toString; both stay null until set.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class AddArrayPairData implements DrData {
   private String _arrayId;
   private String _peerArrayId;

   public String getArrayId() {
      return _arrayId;
   }

   public void setArrayId(String arrayId) {
      this._arrayId = arrayId;
   }

   public String getPeerArrayId() {
      return _peerArrayId;
   }

   public void setPeerArrayId(String peerArrayId) {
      this._peerArrayId = peerArrayId;
   }

   /**
    * Output follows declaration order, _arrayId first and then _peerArrayId, each on its own
    * indented line.
    */
   @Override
   public String toString() {
      return "AddArrayPairData {" +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayId = ", _arrayId), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_peerArrayId = ", _peerArrayId), false) + "\n" +
      "}";
   }
}
