/*
 * Wraps one ProtectionGroupState so it can travel as DrData. The no-argument constructor leaves
 * the state null for later setting, while the other constructor sets it directly.
 */
package com.vmware.dr.client.shared.data.groups;

import com.vmware.srm.client.infrastructure.commonData.ProtectionGroupState;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Protection group state carried as the data of an inventory node.
 */
public class GroupStateData implements DrData {
   private ProtectionGroupState _customState;

   public GroupStateData() {
   }

   public GroupStateData(ProtectionGroupState state) {
      _customState = state;
   }

   public ProtectionGroupState getCustomState() {
      return _customState;
   }

   public void setCustomState(ProtectionGroupState customState) {
      _customState = customState;
   }
}
