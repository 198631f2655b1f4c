package com.vmware.srm.client.topology.client.view.availability.hms;

import com.vmware.srm.client.topology.client.view.availability.PairSetup;

/**
 * HMS to HMS pairing.
 *
 * @see PairSetup
 */
public interface HmsPairSetup extends PairSetup<HmsServer> {

   /**
    * True when those servers are actually pair of them self.
    */
   boolean isSelfPair();

}
