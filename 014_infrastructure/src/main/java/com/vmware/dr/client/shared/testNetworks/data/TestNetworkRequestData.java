package com.vmware.dr.client.shared.testNetworks.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Input of the test network requests: the recovery site, the plan (optional) and whether the
 * request is for the local server.
 */
public class TestNetworkRequestData implements DrData {
   private MoRefData _planRef;
   private MoRefData _recoverySiteRef;
   private boolean _localServer;

   public MoRefData getPlanRef() {
      return _planRef;
   }

   public void setPlanRef(MoRefData planRef) {
      _planRef = planRef;
   }

   public MoRefData getRecoverySiteRef() {
      return _recoverySiteRef;
   }

   public void setRecoverySiteRef(MoRefData recoverySiteRef) {
      _recoverySiteRef = recoverySiteRef;
   }

   public boolean isLocalServer() {
      return _localServer;
   }

   public void setLocalServer(boolean localServer) {
      _localServer = localServer;
   }
}
