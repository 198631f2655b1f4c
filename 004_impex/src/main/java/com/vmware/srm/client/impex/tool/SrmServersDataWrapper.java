/*
 * Holds the SRM servers view together with the local and remote pair setups and their service
 * instance contents, so import code can reach either side of a server pair through one object. The
 * constructor rejects any null argument, and the getters then return the stored references; the
 * server getters ask the pair setup for its server on each call instead of caching it.
 */
package com.vmware.srm.client.impex.tool;

import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.ServiceInstanceContent;

import org.apache.commons.lang.Validate;

/**
 * Wrapper over {@link SrmServersView} to return {@link PairSetup} and
 * {@link SrmServer} of each server to handle import scenarios when configurable
 * is required.
 */
public class SrmServersDataWrapper {

   private final SrmServersView _view;
   private final ServiceInstanceContent _localContent;
   private final ServiceInstanceContent _remoteContent;

   /**
    * Local and remote pair setups; each exposes the SrmServer for its own side through server().
    */
   private final SrmPairSetup _localPair;
   private final SrmPairSetup _remotePair;


   public SrmServersDataWrapper(SrmServersView view,
                                SrmPairSetup localPair,
                                SrmPairSetup remotePair,
                                ServiceInstanceContent localContent,
                                ServiceInstanceContent remoteContent){

      // Validate.notNull throws IllegalArgumentException carrying the given text, so no wrapper is
      // built with a missing part.
      Validate.notNull(view, "View");
      Validate.notNull(localPair, "Local pair setup");
      Validate.notNull(remotePair, "Remote pair setup");
      Validate.notNull(localContent, "Local content");
      Validate.notNull(remoteContent, "Remote content");

      this._view = view;
      this._localPair = localPair;
      this._remotePair = remotePair;
      this._localContent = localContent;
      this._remoteContent = remoteContent;
   }

   public SrmServer getLocalServer() {
      return _localPair.server();
   }

   public SrmServer getRemoteServer() {
      return _remotePair.server();
   }

   /**
    * Returned as the PairSetup interface type; the import helper reads each server guid through
    * server() on it.
    */
   public PairSetup<SrmServer> getLocalPair() { return _localPair; }

   public PairSetup<SrmServer> getRemotePair() { return _remotePair; }

   public SrmServersView getView() {
      return _view;
   }

   public ServiceInstanceContent getLocalContent() {
      return _localContent;
   }

   public ServiceInstanceContent getRemoteContent() {
      return _remoteContent;
   }
}
