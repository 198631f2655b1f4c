/*
 * Binds the generic extension-server behaviour to the hms ServiceInstance type, so its pair stream
 * carries HmsPairSetupImpl objects that callers see as HmsPairSetup. The constructor passes
 * everything up to ExtensionServerImpl. This class adds a short string form and the currentTime
 * step for its service instance type.
 */
package com.vmware.srm.client.topology.impl.view.availability.hms;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.ExtensionServerImpl;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HmsServerImpl
      extends ExtensionServerImpl<ServiceInstance, HmsService, HmsPairSetup, HmsPairSetupImpl>
      implements HmsServer
{
   public HmsServerImpl(ServersViewImpl view, URI url, HmsService service, String guid, boolean isLocal,
         List<CertificateValidityInfo> certificateIssues, VcServer vc)
   {
      super(view, url, service, guid, isLocal, certificateIssues, vc);
   }

   @Override
   public String toString()
   {
      // Only the URL and GUID appear in the string form; the service, VC and certificate issues
      // are left out.
      Map<String, Object> members = new HashMap<>();
      members.put("_url", _url);
      members.put("_guid", _guid);
      return StringUtils.getToStringValue("HmsServerImpl", members);
   }

   @Override
   protected void currentTime(ServiceInstance serviceInstance, Future<Calendar> future)
   {
      serviceInstance.currentTime(future);
   }
}
