/*
 * Links a local array manager reference to a remote one and records whether that link is enabled.
 * Both references are plain holders that stay null until set.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ArrayManagerPair implements DrData {
   private MoRefData _localArrayManagerRef;
   private MoRefData _remoteArrayManagerRef;
   /**
    * Set to false explicitly, which matches the Java default, so a newly built pair reads as
    * disabled until setEnabled(true) is called.
    */
   private boolean _enabled = false;

   public MoRefData getLocalArrayManagerRef() {
      return _localArrayManagerRef;
   }

   public void setLocalArrayManagerRef(MoRefData localArrayManagerRef) {
      this._localArrayManagerRef = localArrayManagerRef;
   }

   public MoRefData getRemoteArrayManagerRef() {
      return _remoteArrayManagerRef;
   }

   public void setRemoteArrayManagerRef(MoRefData remoteArrayManagerRef) {
      this._remoteArrayManagerRef = remoteArrayManagerRef;
   }

   public boolean isEnabled() {
      return _enabled;
   }

   public void setEnabled(boolean enabled) {
      this._enabled = enabled;
   }

   /**
    * Prints the local reference, the remote reference and the flag in that order, each on its own
    * indented line with commas between them.
    */
   @Override
   public String toString() {
      return "ArrayManagerPair {" +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localArrayManagerRef = ", _localArrayManagerRef), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteArrayManagerRef = ", _remoteArrayManagerRef), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_enabled = ", _enabled), false) + "\n" +
      "}";
   }
}
