/* Stand-in for the SSO admin client: the token settings of an SSO domain. */
package com.vmware.vim.sso.admin;

import java.security.cert.X509Certificate;
import java.util.Set;

public interface ServerConfigurator {

   /** The certificates the STS signs its tokens with. */
   Set<X509Certificate> getIssuersCertificates();
}
