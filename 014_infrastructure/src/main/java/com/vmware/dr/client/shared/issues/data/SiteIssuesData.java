/*
 * Groups the issues of one site into three arrays, so each category can be shown on its own:
 * client connection errors, SRM server connection errors and certificate issues. Each array is
 * null until its setter is called, so readers must accept null as well as empty.
 */
package com.vmware.dr.client.shared.issues.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Issues of one site: connection errors of its clients and of its SRM server, and certificate
 * issues.
 */
public class SiteIssuesData implements DrData {
   /**
    * The arrays are stored and returned as given, with no copy made.
    */
   private IssueInfo[] _clientConnectionErrors;
   private IssueInfo[] _srmServerConnectionErrors;
   private IssueInfo[] _srmCertificateIssues;

   public IssueInfo[] getClientConnectionErrors() {
      return _clientConnectionErrors;
   }

   public void setClientConnectionErrors(IssueInfo[] clientConnectionErrors) {
      _clientConnectionErrors = clientConnectionErrors;
   }

   public IssueInfo[] getSrmServerConnectionErrors() {
      return _srmServerConnectionErrors;
   }

   public void setSrmServerConnectionErrors(IssueInfo[] srmServerConnectionErrors) {
      _srmServerConnectionErrors = srmServerConnectionErrors;
   }

   public IssueInfo[] getSrmCertificateIssues() {
      return _srmCertificateIssues;
   }

   public void setSrmCertificateIssues(IssueInfo[] srmCertificateIssues) {
      _srmCertificateIssues = srmCertificateIssues;
   }
}
