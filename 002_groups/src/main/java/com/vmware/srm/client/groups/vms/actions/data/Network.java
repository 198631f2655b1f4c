/*
 * Adds to a Location the index, key and NSX-backing flags of one network entry. The validation
 * handler reports getIndex() in its error for the first network whose target is missing or not a
 * network type. toString prints the four fields declared here and then the full Location text
 * nested as super.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class Network extends Location implements DrData {

   /**
    * Reported unchanged in the networkNotConfigured message; nothing here checks its range or
    * uniqueness.
    */
   private int _index;

   private int _key;

   private boolean _sourceNetworkNsxBacked;

   private boolean _targetNetworkNsxBacked;

   public int getIndex() {
      return _index;
   }

   public void setIndex(int index) {
      _index = index;
   }

   public int getKey() {
      return _key;
   }

   public void setKey(int key) {
      _key = key;
   }

   public boolean isSourceNetworkNsxBacked() {
      return _sourceNetworkNsxBacked;
   }

   public void setSourceNetworkNsxBacked(boolean sourceNetworkNsxBacked) {
      _sourceNetworkNsxBacked = sourceNetworkNsxBacked;
   }

   public boolean isTargetNetworkNsxBacked() {
      return _targetNetworkNsxBacked;
   }

   public void setTargetNetworkNsxBacked(boolean targetNetworkNsxBacked) {
      _targetNetworkNsxBacked = targetNetworkNsxBacked;
   }

   @Override
   public String toString() {
      // The Location part is appended after the NSX flags, so the subclass fields print first and
      // the inherited target data follows.
      return Network.class.getSimpleName() + " {" + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_index = ", _index), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_key = ", _key), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_sourceNetworkNsxBacked = ", _sourceNetworkNsxBacked), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_targetNetworkNsxBacked = ", _targetNetworkNsxBacked), false) + StringUtil
              .indent("\n" + "super = " + super.toString(), false) + "\n" + "}";
   }
}
