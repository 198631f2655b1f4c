/*
 * Fetches the role list of a vCenter's authorization manager. The first two overloads resolve a
 * VcServer, either from the context and a peer flag or from a server guid, and delegate to the
 * third. The third reads the "roleList" property of the authorization manager named in the vCenter
 * service content through the view's property collector.
 */
package com.vmware.srm.client.sites.permissions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.vim.AuthorizationManager;

public class RoleListHelper {

   /**
    * The peer flag is passed straight to getVc to choose between the local and the peer vCenter.
    */
   public static Promise<AuthorizationManager.Role[]> getRoles(SrmRequestContext context, boolean peer) {
      return TopologyUtil.getVc(context, peer)
                         .thenCompose(vcServer -> RoleListHelper.getRoles((SrmServersView) context.view(), vcServer));
   }

   public static Promise<AuthorizationManager.Role[]> getRoles(SrmServersView view, String serverGuid) {
      return TopologyUtil.getVc(view, serverGuid, false)
                         .thenCompose(vcServer -> RoleListHelper.getRoles(view, vcServer));
   }

   /**
    * The role list is read as a property rather than through a method call, so it goes through the
    * same property collector as the view's other queries.
    */
   public static Promise<AuthorizationManager.Role[]> getRoles(SrmServersView view, VcServer vcServer) {
      return ((VcService) vcServer.service())
            .getContent()
            .thenCompose(vcSiContent -> PCUtil.retrieveProperty(view, vcSiContent.authorizationManager, "roleList"));
   }

}
