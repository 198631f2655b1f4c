/* Stand-in for the SSO client: the name and domain of the subject of a token. */
package com.vmware.vim.sso;

import java.io.Serializable;

public final class PrincipalId implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String _name;
   private final String _domain;

   public PrincipalId(String name, String domain) {
      _name = name;
      _domain = domain;
   }

   public String getName() {
      return _name;
   }

   public String getDomain() {
      return _domain;
   }

   /** The form name@domain, which {@link #parse} reads back. */
   @Override
   public String toString() {
      return _domain == null ? _name : _name + "@" + _domain;
   }

   public static PrincipalId parse(String text) {
      int at = text.lastIndexOf('@');
      return at < 0 ? new PrincipalId(text, null)
            : new PrincipalId(text.substring(0, at), text.substring(at + 1));
   }
}
