/* Stand-in for the SSO client: what a token request asks for. */
package com.vmware.vim.sso.client;

import java.io.Serializable;

public final class TokenSpec implements Serializable {

   private static final long serialVersionUID = 1L;

   /** DEFAULT: as the STS configuration gives (holder-of-key when it has a key); NONE: a bearer token. */
   public enum Confirmation {
      DEFAULT, NONE
   }

   /** Whether the token may be delegated, and on whose behalf or to whom it is issued. */
   public static final class DelegationSpec implements Serializable {

      private static final long serialVersionUID = 1L;

      private final SamlToken _actAsToken;
      private final boolean _delegable;
      private final String _delegateTo;

      public DelegationSpec(boolean delegable) {
         this(null, delegable, null);
      }

      public DelegationSpec(SamlToken actAsToken, boolean delegable) {
         this(actAsToken, delegable, null);
      }

      public DelegationSpec(boolean delegable, String delegateTo) {
         this(null, delegable, delegateTo);
      }

      private DelegationSpec(SamlToken actAsToken, boolean delegable, String delegateTo) {
         _actAsToken = actAsToken;
         _delegable = delegable;
         _delegateTo = delegateTo;
      }

      public SamlToken getActAsToken() {
         return _actAsToken;
      }

      public boolean isDelegable() {
         return _delegable;
      }

      public String getDelegateTo() {
         return _delegateTo;
      }
   }

   public static final class Builder {

      private final long _lifetime;
      private boolean _renewable;
      private DelegationSpec _delegationSpec;
      private Confirmation _confirmation = Confirmation.DEFAULT;

      /** @param tokenLifetime seconds */
      public Builder(long tokenLifetime) {
         _lifetime = tokenLifetime;
      }

      public Builder renewable(boolean renewable) {
         _renewable = renewable;
         return this;
      }

      public Builder delegationSpec(DelegationSpec delegationSpec) {
         _delegationSpec = delegationSpec;
         return this;
      }

      public Builder confirmation(Confirmation confirmation) {
         _confirmation = confirmation;
         return this;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(this);
      }
   }

   private final long _lifetime;
   private final boolean _renewable;
   private final DelegationSpec _delegationSpec;
   private final Confirmation _confirmation;

   private TokenSpec(Builder builder) {
      _lifetime = builder._lifetime;
      _renewable = builder._renewable;
      _delegationSpec = builder._delegationSpec;
      _confirmation = builder._confirmation;
   }

   /** Seconds. */
   public long getTokenLifetime() {
      return _lifetime;
   }

   public boolean isRenewable() {
      return _renewable;
   }

   /** Null when the request says nothing about delegation (not delegable). */
   public DelegationSpec getDelegationSpec() {
      return _delegationSpec;
   }

   public Confirmation getConfirmation() {
      return _confirmation;
   }
}
