/*
 * Base class for VM row status logic. Subclasses supply a status and the error details that go
 * with it. getLocalizedStatus prefers text formatted from those details and falls back to the
 * localized status name.
 */
package com.vmware.srm.client.groups.vms.protectionstatus;

import com.vmware.srm.client.groups.vms.protection.ProtectedVmStatus;

import org.apache.commons.lang.StringUtils;

public abstract class ProtectionStatusProvider {

   public abstract ProtectedVmStatus getStatus();
   abstract Object getErrorDetails();

   public String getLocalizedStatus() {
      // getStatus runs here, once more on the fallback path, and again inside subclasses'
      // getErrorDetails, so it must return the same value each time.
      String errorDetails = ProtectionStatusUtil.getErrorDetails(getStatus(), getErrorDetails())  ;
      if (StringUtils.isEmpty(errorDetails)) {
         return ProtectionStatusUtil.getLocalizedProtectionStatus(getStatus());
      } else {
         return errorDetails;
      }
   }
}
