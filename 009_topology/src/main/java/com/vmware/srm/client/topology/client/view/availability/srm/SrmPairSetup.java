package com.vmware.srm.client.topology.client.view.availability.srm;

import com.vmware.srm.client.topology.client.view.availability.PairSetup;

import java.net.URI;

/**
 * Immutable SRM setup info for SRM server pair.
 */
public interface SrmPairSetup extends PairSetup<SrmServer> {

   /**
    * Address of the paired side's vCenter; pairSrmUrl gives the paired SRM server's address.
    */
   URI pairVcUrl();

   URI pairSrmUrl();
}
