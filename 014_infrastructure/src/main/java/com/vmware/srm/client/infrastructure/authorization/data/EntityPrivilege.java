package com.vmware.srm.client.infrastructure.authorization.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** The privileges the user holds on an entity, or the error of the check. */
public class EntityPrivilege {

   private final ManagedObjectReference _moRef;
   private final PrivilegeAvailability[] _privilegeAvailabilities;
   private final Exception _error;

   public EntityPrivilege(ManagedObjectReference moRef,
         PrivilegeAvailability[] privilegeAvailabilities, Exception error) {
      _moRef = moRef;
      _privilegeAvailabilities = privilegeAvailabilities;
      _error = error;
   }

   public ManagedObjectReference getMoRef() {
      return _moRef;
   }

   /** Empty when the check failed. */
   public PrivilegeAvailability[] getPrivilegeAvailabilities() {
      return _privilegeAvailabilities;
   }

   public Exception getError() {
      return _error;
   }
}
