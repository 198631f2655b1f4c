package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A managed object reference that travels as {@link DrData}; it equals a plain reference with the
 * same type, value and server guid.
 */
public class MoRefData extends ManagedObjectReference implements DrData {

   private static final long serialVersionUID = 1L;

   public MoRefData() {
   }

   public MoRefData(ManagedObjectReference ref) {
      super(ref.getType(), ref.getValue(), ref.getServerGuid());
   }

   public MoRefData(String type, String value, String serverGuid) {
      super(type, value, serverGuid);
   }

   public MoRefData(String type, String value) {
      super(type, value, null);
   }
}
