package com.vmware.dr.client.shared.issues.utils;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.IssueStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues raised by the certificates of servers.
 */
public final class IssuesUtils {
   private static final String SI_TYPE = "DrServiceInstance";

   private IssuesUtils() {
   }

   /**
    * Certificate issues of an SRM server, on its DrServiceInstance and with an empty entity name
    * (the caller names the site).
    */
   public static Promise<List<IssueInfo>> getCertificateIssues(SrmServer srm) {
      return Promises.resolve(getCertificateIssues(srm.certificateIssues(),
            new MoRefData(SI_TYPE, SI_TYPE, srm.guid()), ""));
   }

   /**
    * One issue per certificate that is not valid: a warning for a certificate about to expire,
    * an error for an expired, not yet valid or unreadable one.
    */
   public static List<IssueInfo> getCertificateIssues(List<CertificateValidityInfo> certificates,
         ManagedObjectReference entityRef, String entityName) {
      List<IssueInfo> result = new ArrayList<>();
      if (certificates == null) {
         return result;
      }
      for (CertificateValidityInfo info : certificates) {
         CertificateValidityInfo.Status status = info.getStatus();
         if (status == CertificateValidityInfo.Status.Valid) {
            continue;
         }
         String description = status == CertificateValidityInfo.Status.Error
               ? L10N.localize("certificateIssue.Error",
                     info.getError() == null ? "" : info.getError().getLocalizedMessage())
               : L10N.localize("certificateIssue." + status, info.getValidFrom(), info.getValidTo());
         IssueStatus issueStatus = status == CertificateValidityInfo.Status.AboutToExpire
               ? IssueStatus.warning : IssueStatus.error;
         result.add(new IssueInfo(entityRef, entityName, description, null, issueStatus, null,
               L10N.localize("certificateIssue.type")));
      }
      return result;
   }
}
