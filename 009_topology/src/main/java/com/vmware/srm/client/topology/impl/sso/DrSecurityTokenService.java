/*
 * Token service that is also Disposable and exposes an endpoint URL and a private key.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.vim.sso.client.SecurityTokenService;

import java.net.URI;
import java.security.PrivateKey;

public interface DrSecurityTokenService extends SecurityTokenService, Disposable {

   URI getUrl();

   PrivateKey getPrivateKey();
}
