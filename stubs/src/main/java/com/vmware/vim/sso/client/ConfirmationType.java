/* Stand-in for the SSO client: how the presenter of a token proves that it may use it. */
package com.vmware.vim.sso.client;

public enum ConfirmationType {
   BEARER, HOLDER_OF_KEY
}
