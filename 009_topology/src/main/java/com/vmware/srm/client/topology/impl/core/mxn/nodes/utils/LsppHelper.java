/*
 * Turns lookup-service registrations into disaster-recovery site groupings. listServers queries
 * the negotiator once per distinct requested type, drops Srm and Hms registrations whose major
 * version is below 8, and resolves to a map from type to registration set. createDrSites takes
 * such a map and builds one DrSite per VC registration id, joining the SPBM and IS registrations
 * on the same site and node. It then attaches SRM and HMS registrations by the VC GUID they carry
 * and keeps only sites that pass validation.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.topology.impl.lspp.LsppNegotiator;
import com.vmware.srm.client.topology.impl.lspp.Types.LsppType;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various helper methods.
 */
public class LsppHelper {

   private static final Logger LOGGER = LoggerFactory.getLogger(LsppHelper.class);
   /**
    * Lowest accepted major version: "8.0.1" gives major 8 and passes, while "7.5" gives 7 and is
    * filtered out.
    */
   private static final int BASE_MAJOR_VERSION = 8;

   /**
    * Returns true if the extension service registration with the specified base version is supported
    * or false otherwise (no or invalid version).
    */
   public static boolean filterExtRegs(LsppService extReg) {
      String version = extReg.getServiceVersion();
      if (StringUtils.isEmpty(version)) {
         LOGGER.warn("Invalid extension service registration: \n{}", extReg);
         return false;
      }

      // Only the text before the first dot is parsed, so "8" and "8.2.0" both yield 8; a
      // non-numeric prefix such as "x.1" lands in the catch below and rejects the registration.
      String prefix = version.split("\\.")[0];
      int major;
      try {
         major = Integer.parseInt(prefix);
      } catch (NumberFormatException nfe) {
         LOGGER.warn("Invalid extension service registration: \n{}", extReg);
         return false;
      }

      if (major >= BASE_MAJOR_VERSION) {
         return true;
      } else {
         LOGGER.debug("Filtering out unsupported extension: \n{}", extReg);
         return false;
      }
   }

   public static LsppServiceEndpoint getVmomiEndpoint(LsppService registration, String type) {
      return getEndpoint(registration, "vmomi", type);
   }

   public static LsppServiceEndpoint getEndpoint(LsppService registration, String protocol, String type) {
      // Returns the first endpoint whose protocol and type both match exactly, or null when none
      // matches; getVmomiEndpoint relies on this with protocol "vmomi".
      for (LsppServiceEndpoint ep : registration.getEndpoints()) {
         if (protocol.equals(ep.protocol) && type.equals(ep.type)) {
            return ep;
         }
      }
      return null;
   }

   public static Promise<Map<LsppType,Set<LsppService>>> listServers(LsppNegotiator ln, LsppType... serverTypes) {
      // With no types requested no query is made, and the promise resolves at once to an empty
      // map.
      if (serverTypes.length == 0) {
         return Promises.resolve(Collections.emptyMap());
      }

      // Collecting into a set drops repeated types, so each type is queried once and each key is
      // put into the result map only once.
      Set<LsppType> types = Arrays.stream(serverTypes).collect(Collectors.toSet());

      Stream<Consumer<Map<LsppType,Set<LsppService>>>> consumerStream = Streams.empty();
      for (LsppType type : types) {
         Promise<Set<LsppService>> services;
         switch (type) {

            case Srm:
            case Hms:
               // Srm and Hms registrations pass through filterExtRegs, so those with a major
               // version below 8 or an unparseable version are left out; other types are kept as
               // returned.
               services = ln.query(type.getVmodlType())
                  .thenApply(regs -> regs.stream()
                     .filter(LsppHelper::filterExtRegs) // Filter out unsupported versions
                     .collect(Collectors.toSet())
                  );
               break;

            default:
               services = ln.query(type.getVmodlType());
               break;
         }

         // Each type's query result becomes a consumer that puts that set under the type's key,
         // and these consumers are merged into one stream instead of being applied directly.
         consumerStream = consumerStream.merge(
               services
                  .thenApply(set -> (map -> map.put(type, set)))
         );
      }

      // Folds every delivered consumer into a single HashMap that starts empty; because the keys
      // are distinct, the order in which consumers arrive does not change the final map.
      return consumerStream
         .reduce(new HashMap<>(), (map, consume) -> {
            consume.accept(map);
            return map;
         });
   }

   /**
    * Groups the registrations for one VC: at most one each of VC, SPBM, IS and HMS, plus any
    * number of SRM registrations.
    */
   public static final class DrSite {
      private LsppService _vcReg;
      private LsppService _spbmReg;
      private LsppService _isReg;
      private LsppService _hmsReg;
      /**
       * Final and created eagerly, so getSrmRegs never returns null and hands out this same set to
       * callers.
       */
      private final Set<LsppService> _srmRegs = new HashSet<>();

      public LsppService getVcReg() {
         return _vcReg;
      }
      public void setVcReg(LsppService vcReg) {
         _vcReg = vcReg;
      }

      public LsppService getSpbmReg() {
         return _spbmReg;
      }
      public void setSpbmReg(LsppService spbmReg) {
         _spbmReg = spbmReg;
      }

      public LsppService getIsReg() {
         return _isReg;
      }
      public void setIsReg(LsppService isReg) {
         _isReg = isReg;
      }

      public LsppService getHmsReg() {
         return _hmsReg;
      }
      public void setHmsReg(LsppService hmsReg) {
         _hmsReg = hmsReg;
      }

      public Set<LsppService> getSrmRegs() {
         return _srmRegs;
      }
      public void addSrmReg(LsppService srmReg) {
         _srmRegs.add(srmReg);
      }

      /**
       * A site is usable only when VC, SPBM and IS are all present and at least one of HMS or SRM
       * is present; a missing HMS or SRM on its own is only traced.
       */
      boolean validate() {
         if (_vcReg == null) {
            LOGGER.warn("No Vc registration for '{}'", this);
            return false;
         }
         if (_spbmReg == null) {
            LOGGER.warn("No Spbm registration for '{}'", this);
            return false;
         }
         if (_isReg == null) {
            LOGGER.warn("No IS registration for '{}'", this);
            return false;
         }
         if (_hmsReg == null) {
            LOGGER.trace("No Hms registration for '{}'", this);
         }
         if (_srmRegs.isEmpty()) {
            LOGGER.trace("No Srm registration for '{}'", this);
         }

         return _hmsReg != null || !_srmRegs.isEmpty();
      }

      @Override
      public String toString() {
         return "DrSite {" +
                  StringUtil.indent( "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_vcReg = ", _vcReg), false) + "," +
                  StringUtil.indent( "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_spbmReg = ", _spbmReg), false) + "," +
                  StringUtil.indent( "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_isReg = ", _isReg), false) + "," +
                  StringUtil.indent( "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_srmRegs = ", _srmRegs), false) + "," +
                  StringUtil.indent( "\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_hmsReg = ", _hmsReg), false) +
               "\n}";
      }
   }


   /**
    * Creates a list of DrSites that are constructed from the supplied RegistrationsByType.
    * DrSite containds a set of LsppServices that are should be used to carry out the gathered
    * topology.
    */
   public static List<DrSite> createDrSites(Map<LsppType,Set<LsppService>> regByType) {
      // Missing types default to empty sets, so a map without, say, Srm simply attaches no SRM
      // registrations.
      Set<LsppService> vcRegs = regByType.getOrDefault(LsppType.Vc, Collections.emptySet());
      Set<LsppService> spbmRegs = regByType.getOrDefault(LsppType.Spbm, Collections.emptySet());
      Set<LsppService> isRegs = regByType.getOrDefault(LsppType.Is, Collections.emptySet());
      Set<LsppService> srmRegs = regByType.getOrDefault(LsppType.Srm, Collections.emptySet());
      Set<LsppService> hmsRegs = regByType.getOrDefault(LsppType.Hms, Collections.emptySet());

      Map<String, DrSite> siteByVcGuid = new HashMap<>();

      // Create a map between VC uuid and its LsppServices

      for (LsppService vc : vcRegs) {
         DrSite site = new DrSite();
         site.setVcReg(vc);
         site.setSpbmReg(getSpbmForVc(vc, spbmRegs));
         site.setIsReg(getIsForVc(vc, isRegs));
         // Sites are keyed by the VC registration id, which the SRM and HMS loops below match
         // against the VC GUID they extract.
         siteByVcGuid.put(vc.getId(), site);
      }

      for (LsppService srm : srmRegs) {
         String[] guids = extractVcAndSrmGuid(srm);
         if (guids == null) {
            LOGGER.warn("Invalid Srm registration: '{}'", srm);
            continue;
         }
         String vcGuid = guids[0];
         // An SRM whose VC GUID has no VC registration gets a fresh DrSite with no VC; validate
         // rejects such a site, so it never reaches the result.
         DrSite site = siteByVcGuid.getOrDefault(vcGuid, new DrSite());
         site.addSrmReg(srm);
         siteByVcGuid.put(vcGuid, site);
      }

      for (LsppService hms : hmsRegs) {
         String[] guids = extractVcAndHmsGuid(hms);
         if (guids == null) {
            LOGGER.warn("Invalid Hms registration: '{}'", hms);
            continue;
         }
         String vcGuid = guids[0];
         // A site holds one HMS, so when several HMS registrations name the same VC GUID, the one
         // iterated last replaces the others.
         DrSite site = siteByVcGuid.getOrDefault(vcGuid, new DrSite());
         site.setHmsReg(hms);
         siteByVcGuid.put(vcGuid, site);
      }

      // Only sites passing validate are returned, and the list follows HashMap iteration, which
      // has no defined order.
      return siteByVcGuid.values().stream()
         .filter(DrSite::validate)
         .collect(Collectors.toList());
   }

   /**
    * Returns {vcGuid, srmGuid}, taking the VC GUID from the vcInstanceUuid attribute and the SRM
    * GUID from the registration id; null when the attribute is absent, which createDrSites logs as
    * an invalid registration.
    */
   public static String[] extractVcAndSrmGuid(LsppService srmRegistration) {
      String vcGuid = (String)srmRegistration.getAttributes().get("vcInstanceUuid");
      if (vcGuid == null) {
         return null;
      }

      String srmGuid = srmRegistration.getId();
      String[] guids = { vcGuid, srmGuid };
      return guids;
   }

   /**
    * The whole service name must match, e.g. "vrms-h1--v1" gives hmsGuid "h1" and vcGuid "v1";
    * both parts may contain hyphens, and the greedy first group puts the split at the last "--"
    * that leaves a valid VC part.
    */
   private static final Pattern GUIDS = Pattern.compile("vrms-(?<hmsGuid>[\\d\\w-]+)--(?<vcGuid>[\\d\\w-]+)");
   /**
    * Returns {vcGuid, hmsGuid} in the same order as extractVcAndSrmGuid, or null when the name
    * does not match.
    */
   public static String[] extractVcAndHmsGuid(LsppService hmsRegistration) {
      Matcher matcher = GUIDS.matcher(hmsRegistration.getServiceNameDefault());
      if (!matcher.matches()) {
         return null;
      }

      String vcGuid = matcher.group("vcGuid");
      String hmsGuid = matcher.group("hmsGuid");

      String[] guids = { vcGuid, hmsGuid };
      return guids;
   }

   /**
    * Picks the first SPBM registration on the same site and node as the VC; a null result makes
    * the resulting DrSite fail validation.
    */
   public static LsppService getSpbmForVc(LsppService vcReg, Collection<LsppService> spbmRegs) {
      for (LsppService spbm : spbmRegs) {
         if (vcReg.getSiteId().equals(spbm.getSiteId()) &&
               vcReg.getNodeId().equals(spbm.getNodeId())) {
            return spbm;
         }
      }

      return null;
   }

   /**
    * Applies the same site-and-node match as getSpbmForVc to IS registrations.
    */
   public static LsppService getIsForVc(LsppService vcReg, Collection<LsppService> isRegs) {
      for (LsppService is : isRegs) {
         if (vcReg.getSiteId().equals(is.getSiteId()) &&
               vcReg.getNodeId().equals(is.getNodeId())) {
            return is;
         }
      }

      return null;
   }
}
