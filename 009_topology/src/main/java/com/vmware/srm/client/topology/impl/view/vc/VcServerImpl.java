/*
 * Represents a vCenter server: it reuses the generic server base for the URL, GUID, locality flag
 * and certificate issues, and adds the SPBM and inventory service handles supplied at
 * construction. The only server-specific behaviour is reading the server clock, which is passed
 * straight to the ServiceInstance with the caller's Future, and a string form limited to URL and
 * GUID.
 */
package com.vmware.srm.client.topology.impl.view.vc;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.is.InventoryService;
import com.vmware.srm.client.topology.client.vmomi.pbm.SpbmService;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.srm.client.topology.impl.view.ServerImpl;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VcServerImpl
      extends ServerImpl<ServiceInstance, VcService>
      implements VcServer
{

   private final SpbmService _spbmService;
   private final InventoryService _inventoryService;

   public VcServerImpl(URI url,
                       VcService service,
                       String guid,
                       boolean isLocal,
                       List<CertificateValidityInfo> certificateIssues,
                       SpbmService spbmService,
                       InventoryService inventoryService)
   {
      // The base class keeps url, service, guid, locality and certificate issues; the _url and
      // _guid read in toString come from there.
      super(url, service, guid, isLocal, certificateIssues);
      _spbmService = spbmService;
      _inventoryService = inventoryService;
   }

   @Override
   public SpbmService spbmService() {
      return _spbmService;
   }

   @Override
   public InventoryService inventoryService() {
      return _inventoryService;
   }

   @Override
   public String toString()
   {
      // Only URL and GUID go into the string; the service handles are left out.
      Map<String, Object> members = new HashMap<>();
      members.put("_url", _url);
      members.put("_guid", _guid);
      return StringUtils.getToStringValue("VcServerImpl", members);
   }

   @Override
   protected void currentTime(ServiceInstance serviceInstance,
         Future<Calendar> future)
   {
      // The call is asynchronous: the time arrives through the future, not as a return value.
      serviceInstance.currentTime(future);
   }
}
