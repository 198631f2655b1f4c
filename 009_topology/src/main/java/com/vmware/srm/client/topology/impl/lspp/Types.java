/*
 * Holds the service types, as product and type pairs, that this client looks up, and maps any
 * ServiceType to an enumeration value. The HMS type string is read from Config when the class
 * initializes. areEqual compares both parts, and LsppType.get uses it to pick an enumeration
 * value, falling back to Other.
 */
package com.vmware.srm.client.topology.impl.lspp;

import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;

public class Types {
   public final static ServiceType SSO = new ServiceType("com.vmware.cis", "cs.identity");
   public final static ServiceType VC = new ServiceType("com.vmware.cis", "vcenterserver");
   public final static ServiceType IS = new ServiceType("com.vmware.cis", "cs.inventory");
   public final static ServiceType SRM = new ServiceType("com.vmware.dr", "vcDr");
   public final static ServiceType HMS = new ServiceType("com.vmware.cis", Config.get().getHmsServiceType());
   public final static ServiceType AUTHZ = new ServiceType("com.vmware.cis", "cs.authorization");
   public final static ServiceType LKP = new ServiceType("com.vmware.cis", "cs.lookup");
   public final static ServiceType LICENSE = new ServiceType("com.vmware.cis", "cs.license");
   public final static ServiceType SPBM = new ServiceType("com.vmware.vim.sms", "sms");
   public final static ServiceType DR_UI_PLUGIN = new ServiceType("com.vmware", "vrUi");

   /**
    * Throws IllegalArgumentException for either null argument. Otherwise two types are equal when
    * HashUtils.areEqual holds for both product and type.
    */
   public static boolean areEqual(ServiceType first, ServiceType second) {
      if (first == null) {
         throw new IllegalArgumentException("first");
      }
      if (second == null) {
         throw new IllegalArgumentException("second");
      }
      return HashUtils.areEqual(first.getProduct(), second.getProduct()) &&
             HashUtils.areEqual(first.getType(), second.getType());
   }

   /**
    * Service enumeration
    */
   public enum LsppType {

      Sso(SSO),
      Vc(VC),
      Is(IS),
      Authz(AUTHZ),
      Srm(SRM),
      Hms(HMS),
      Spbm(SPBM),
      DrUiPlugin(DR_UI_PLUGIN),
      /**
       * Other wraps a default-constructed ServiceType instead of one of the constants above.
       */
      Other(new ServiceType());

      /**
       * Maps a service type to its enumeration value, or Other if none matches.
       */
      public static LsppType get(ServiceType st) {
         // Checks run in a fixed order. LKP and LICENSE have no enumeration value, so get maps
         // them to Other.
         if (st == null) {
            throw new IllegalArgumentException("serviceType");
         }

         if (areEqual(SRM, st)) {
            return Srm;
         } else if (areEqual(HMS, st)) {
            return Hms;
         } else if (areEqual(SSO, st)) {
            return Sso;
         } else if (areEqual(VC, st)) {
            return Vc;
         } else if (areEqual(IS, st)) {
            return Is;
         } else if (areEqual(AUTHZ, st)) {
            return Authz;
         } else if (areEqual(SPBM, st)) {
            return Spbm;
         } else if (areEqual(DR_UI_PLUGIN, st)) {
            return DrUiPlugin;
         } else {
            // Add other service types above if needed
            return Other;
         }
      }

      LsppType(ServiceType type) {
         _type = type;
      }

      /**
       * Returns the ServiceType the value was built with; the SSO site lookup uses it to build its
       * filter.
       */
      public ServiceType getVmodlType() {
         return _type;
      }
      private final ServiceType _type;
   }
}
