/*
 * Holds a vCenter address parsed into a URI; construction fails with URISyntaxException when the
 * string is not valid URI syntax.
 */
package com.vmware.srm.o11n.connection.impl.vcplugin;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * vCenter Server representation
 *
 */
public class VirtualInfrastructureVC {

   private URI vcUri;

   public VirtualInfrastructureVC(String vcUrl) throws URISyntaxException {
      vcUri = new URI(vcUrl);
   }

   public URI getVcUri() {
      return vcUri;
   }

}
