/*
 * Lists the authentication domains known to the local or peer vCenter's user directory, as a
 * sorted list of DomainData entries that each carry that directory's reference. handle turns the
 * Boolean "is local" input into a remote flag. getDomains then resolves the vCenter and its
 * service content, creates a UserDirectory stub and asks it for the domain list through a
 * FuturePromise callback. An empty domain name is reported under the "localos" label.
 */
package com.vmware.srm.client.sites.permissions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.permissions.data.DomainData;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserDirectory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Set;
import java.util.TreeSet;

@DrInputType(BooleanDrData.class)
public class DomainsDataHandler implements SrmRequestHandler {

   /**
    * Label used in place of an empty domain name returned by the user directory.
    */
   private static final String LOCALOS = "localos";

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      // The input is true for the local vCenter, while getDomains takes a remote flag, so true
      // here becomes remote = false.
      boolean isLocal = ((BooleanDrData) input).getValue();
      return getDomains(!isLocal, context);
   }

   private Promise<? extends DrData> getDomains(boolean remote, SrmRequestContext context) {
      Promise<VcServer> vcPromise = TopologyUtil.getVc(context, remote);
      Promise<ManagedObjectReference> authManagerRefPromise =
            // This a service Instance Content, but there it is vim version
            vcPromise.thenCompose(vcServer -> ((VcService) vcServer.service()).getContent())
                  .thenApply(ServiceInstanceContent::getAuthorizationManager);
      // Continues only once both the authorization manager reference and the vCenter have
      // resolved. Inside, the service content is requested again so that the user directory
      // reference can be read from it.
      return authManagerRefPromise.thenCombineCompose(vcPromise, (authManager, vc) -> {
         VcService service = (VcService) vc.service();
         return service.getContent().thenCompose(vcContent -> {
            // This a service Instance Content, but there it is vim version
            ManagedObjectReference userDirectoryMoRef = vcContent.userDirectory;
            UserDirectory userDirectory = (UserDirectory) service.createStub(userDirectoryMoRef);
            // getDomainList reports its result through a callback; the FuturePromise turns that
            // callback into a Promise the chain can continue from.
            FuturePromise<String[]> domainListFuturePromise = new FuturePromise<>();
            userDirectory.getDomainList(domainListFuturePromise);
            return domainListFuturePromise.thenApply(domains -> {
               // A TreeSet orders the entries by DomainData's natural ordering and keeps only one
               // of any entries that compare as equal.
               Set<DomainData> domainsResult = new TreeSet<>();
               for (String domain : domains) {
                  // Example: a domain list of {"", "vsphere.local"} yields the entries "localos"
                  // and "vsphere.local", both bound to the same user directory reference.
                  if (domain.isEmpty()) {
                     domain = LOCALOS;
                  }
                  domainsResult.add(new DomainData(domain, new MoRefData(userDirectoryMoRef)));
               }
               return new DrDataList<>(domainsResult);
            });
         });
      });
   }
}
