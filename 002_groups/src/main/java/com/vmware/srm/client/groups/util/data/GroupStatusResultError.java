/*
 * Immutable pair of a GroupStatus and the exception from fetching it, so one value carries a
 * status, a failure, or both; neither argument is checked for null.
 */
package com.vmware.srm.client.groups.util.data;

import com.vmware.dr.client.shared.data.groups.GroupStatus;

public class GroupStatusResultError {
   private final GroupStatus _groupStatus;
   private final Exception _error;

   public GroupStatusResultError(GroupStatus data, Exception error) {
      this._groupStatus = data;
      this._error = error;
   }

   public GroupStatus getResult() {
      return _groupStatus;
   }

   public Exception getError() {
      return _error;
   }
}
