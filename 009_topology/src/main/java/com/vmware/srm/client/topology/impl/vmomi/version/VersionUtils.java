package com.vmware.srm.client.topology.impl.vmomi.version;

import com.vmware.srm.client.topology.impl.vmomi.hms.HmsServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.srm.SrmServiceImpl;
import com.vmware.srm.client.topology.impl.vmomi.vc.VcServiceImpl;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Collection of version specific utilities
*/
public class VersionUtils {
   private static final String VC_VERSION_PKG = "com.vmware.vim.binding.vim.version";
   private static final String SRM_VERSION_PKG = "com.vmware.vim.binding.dr.version";
   private static final String HMS_VERSION_PKG = "com.vmware.vim.binding.hms.version";

   /**
    * Get versions supported by VC
    * @return versions supported by VC
    */
   private static VmodlVersionMap getVcSupportedVersions() {
      // Blocks until the VC VMODL context has finished initializing, since the version map is not
      // usable before that.
      VmodlContextInitializer vcLoader = VcServiceImpl.VMODL_INIT;

      try {
         vcLoader.waitToComplete();
      } catch (InterruptedException e) {
         // The interrupt flag is restored before wrapping, so callers can still see that the
         // thread was interrupted.
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      }

      return vcLoader.getVmodlContext().getVmodlVersionMap();
   }

   /**
    * Get versions supported by SRM
    * @return versions supported by SRM
    */
   private static VmodlVersionMap getSrmSupportedVersions() {
      VmodlContextInitializer srmLoader = SrmServiceImpl.VMODL_INIT;

      try {
         srmLoader.waitToComplete();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      }

      return srmLoader.getVmodlContext().getVmodlVersionMap();
   }

   /**
    * Get versions supported by HMS
    * @return versions supported by HMS
    */
   private static VmodlVersionMap getHmsSupportedVersions() {
      VmodlContextInitializer hmsLoader = HmsServiceImpl.VMODL_INIT;

      try {
         hmsLoader.waitToComplete();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      }

      return hmsLoader.getVmodlContext().getVmodlVersionMap();
   }

   /**
    * Get public version equivalent for given version
    * @param version version
    * @return public version for given version
    */
   public static VmodlVersion getPublicVersion(VmodlVersion version) {
      Validate.notNull(version, "version");

      if (!version.isInternal()) {
         return version;
      }

      // The public class name is the internal one with ".internal" removed, e.g.
      // com.vmware.vim.binding.vim.version.internal.version11 becomes
      // com.vmware.vim.binding.vim.version.version11. Every occurrence is removed.
      String publicVersionName = version.getVersionClass().getName().replace(".internal", "");
      // Only direct parents are searched, not their ancestors. If none matches, a RuntimeException
      // is thrown.
      for (VmodlVersion vv : version.getParentVersion()) {
         if (vv.getVersionClass().getName().equals(publicVersionName)) {
            return vv;
         }
      }

      throw new RuntimeException("No public version for '"
         + version + "' with parents '" + String.valueOf(version.getParentVersion()) + "'");
   }

   /**
    * Check if the provided dynamic version is compatible with given static version
    * @param staticVersion static version
    * @param dynamicVersion dynamic version
    * @return true if compatible
    */
   public static boolean isCompatible(VmodlVersion staticVersion, VmodlVersion dynamicVersion) {
      Validate.notNull(staticVersion, "v1 version");
      Validate.notNull(dynamicVersion, "v2 version");

      // an internal version is compared through its public counterpart
      dynamicVersion = dynamicVersion.isInternal() ? getPublicVersion(dynamicVersion) : dynamicVersion;

      // Only dynamicVersion is mapped to its public form; staticVersion is used exactly as passed.
      return staticVersion.isCompatible(dynamicVersion);
   }

   /**
    * Get VmodlVersion for the given provided version class
    * @param versionClass version class
    * @param supportedVersions supported versions
    * @return VmodlVersion for the given provided version class
    */
   public static VmodlVersion getVmodlVersion(
         Class<? extends Annotation> versionClass, VmodlVersionMap supportedVersions) {
      Validate.notNull(versionClass, "versionClass");
      Validate.notNull(supportedVersions, "supportedVersions");

      VmodlVersion version = supportedVersions.getVersion(versionClass);

      if (version == null) {
         throw new RuntimeException("Unsupported version '" + versionClass + "'");
      }

      // The result is always public; an internal entry is mapped to its public parent.
      return getPublicVersion(version);
   }

   /**
    * Get VmodlVersion for the given VC version class.
    * @param vcVersionClass VC version class
    * @return VmodlVersion for the given VC version class
    */
   public static VmodlVersion getVcVmodlVersion(Class<? extends Annotation> vcVersionClass) {
      Validate.notNull(vcVersionClass, "vcVersionClass");

      // Plain string prefix check that rejects version classes from other packages before any
      // lookup or wait.
      if (!vcVersionClass.getName().startsWith(VC_VERSION_PKG)) {
         throw new IllegalArgumentException("Invalid VC vmodl version class " + vcVersionClass);
      }

      return getVmodlVersion(vcVersionClass, getVcSupportedVersions());
   }

   /**
    * Get VmodlVersion for the given SRM version class.
    * @param srmVersionClass SRM version class
    * @return VmodlVersion for the given SRM version class
    */
   public static VmodlVersion getSrmVmodlVersion(Class<? extends Annotation> srmVersionClass) {
      Validate.notNull(srmVersionClass, "srmVersionClass");

      if (!srmVersionClass.getName().startsWith(SRM_VERSION_PKG)) {
         throw new IllegalArgumentException("Invalid SRM vmodl version class " + srmVersionClass);
      }

      return getVmodlVersion(srmVersionClass, getSrmSupportedVersions());
   }

   /**
    * Get VmodlVersion for the given HMS version class.
    * @param hmsVersionClass HMS version class
    * @return VmodlVersion for the given HMS version class
    */
   public static VmodlVersion getHmsVmodlVersion(Class<? extends Annotation> hmsVersionClass) {
      Validate.notNull(hmsVersionClass, "hmsVersionClass");

      if (!hmsVersionClass.getName().startsWith(HMS_VERSION_PKG)) {
         throw new IllegalArgumentException("Invalid HMS vmodl version class " + hmsVersionClass);
      }

      return getVmodlVersion(hmsVersionClass, getHmsSupportedVersions());
   }

   /**
    * Get chain of versions leading from the given start version to the given end version by
    * following parent versions.
    * @param fromVersionClass version class from which the search would start
    * @param toVersionClass version class to which the search would stop
    * @param versionsMap versions map
    * @return chain of versions
    */
   public static List<VmodlVersion> getSupportedVersionsChain(
         Class<? extends Annotation> fromVersionClass,
         Class<? extends Annotation> toVersionClass,
         VmodlVersionMap versionsMap) {
      // Both ends must be present in the map, otherwise a RuntimeException is thrown before any
      // search.
      VmodlVersion fromVersion = getVmodlVersion(fromVersionClass, versionsMap);
      VmodlVersion toVersion = getVmodlVersion(toVersionClass, versionsMap);

      // need to find the chain of versions between the two
      List<VmodlVersion> chain = new ArrayList<VmodlVersion>();

      if (tryBuildVersionsChain(fromVersion, toVersion, chain)) {
         return chain;
      }

      throw new RuntimeException("No supported version chain from '"
            + fromVersion + "' to '" + toVersion + "' found.");
   }

   /**
    * Try to build chain of versions from {@code fromVersion} to {@code toVersion}. The provided
    * list will be filled with consecutive versions if such chain exist. The
    * list would not be modified if the chain does not exist.
    * @param fromVersion version from which the search will start
    * @param toVersion version to which the search will stop
    * @param chain chain of versions between the provided versions
    * @return true if chain between provided versions is found
    */
   private static boolean tryBuildVersionsChain(VmodlVersion fromVersion, VmodlVersion toVersion,
         List<VmodlVersion> chain) {
      // Depth-first search over parents. The chain includes both ends, so equal versions give a
      // single-element list. The first path found is returned, which is not necessarily the
      // shortest.
      chain.add(fromVersion);

      if (fromVersion.equals(toVersion)) {
         return true;
      } else {
         for (VmodlVersion parent : fromVersion.getParentVersion()) {
            if (tryBuildVersionsChain(parent, toVersion, chain)) {
               return true;
            }
         }
      }

      // Backtrack: remove the element added above so a failed branch leaves the list unchanged.
      chain.remove(chain.size() - 1);

      return false;
   }
}
