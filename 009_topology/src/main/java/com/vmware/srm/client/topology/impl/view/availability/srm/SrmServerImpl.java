/*
 * Binds the extension-server behaviour to the dr ServiceInstance type, so its pair stream carries
 * SrmPairSetupImpl objects that callers see as SrmPairSetup. It shares the string form and the
 * currentTime step with its HMS counterpart. It can also end the pair stream with a
 * ReconfigureNeededException when a pairing needs repair.
 */
package com.vmware.srm.client.topology.impl.view.availability.srm;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.ExtensionServerImpl;
import com.vmware.vim.binding.dr.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SrmServerImpl
      extends ExtensionServerImpl<ServiceInstance, SrmService, SrmPairSetup, SrmPairSetupImpl>
      implements SrmServer
{
   public SrmServerImpl(ServersViewImpl view, URI url, SrmService service, String guid, boolean isLocal,
         List<CertificateValidityInfo> certificateIssues, VcServer vc)
   {
      super(view, url, service, guid, isLocal, certificateIssues, vc);
   }

   public void setRepairNeeded(ManagedObjectReference rsRef, String pairSrmUuid)
   {
      // Goes through the error form of complete, which wraps this exception in
      // GetPairFailedException with the server URL. Subscribers to getPairs therefore see it as
      // the stream's error, carrying the reference and the pair SRM UUID.
      complete(new ReconfigureNeededException(_url, rsRef, pairSrmUuid));
   }

   @Override
   public String toString()
   {
      // As with the HMS server, only the URL and GUID are shown; the service, VC and certificate
      // issues are omitted.
      Map<String, Object> members = new HashMap<>();
      members.put("_url", _url);
      members.put("_guid", _guid);
      return StringUtils.getToStringValue("SrmServerImpl", members);
   }

   @Override
   protected void currentTime(ServiceInstance serviceInstance, Future<Calendar> future)
   {
      serviceInstance.currentTime(future);
   }
}
