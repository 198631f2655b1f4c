/*
 * Immutable pair of a privilege id and whether the check granted it, set only through the
 * constructor.
 */
package com.vmware.srm.client.infrastructure.authorization.data;

/** Whether the user holds a privilege. */
public class PrivilegeAvailability {

   private final String _privilegeId;
   private final boolean _granted;

   public PrivilegeAvailability(String privilegeId, boolean granted) {
      _privilegeId = privilegeId;
      _granted = granted;
   }

   public String getPrivilegeId() {
      return _privilegeId;
   }

   public boolean isGranted() {
      return _granted;
   }
}
