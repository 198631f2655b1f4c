/*
 * Records, for one retrieval, the errors of whole servers, of single objects and of single
 * properties, plus the property values, and answers reads through getProperty. The package-private
 * add and mark methods fill it, and callers then read it through PcResult. An object error,
 * property error or value may only be recorded for an object added by the constructor or addMoRef,
 * otherwise checked throws IllegalArgumentException. getProperty looks in a fixed order: the
 * server's error, the object's error, the property's error, then the value.
 */
package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Results keyed by object. An object must be part of the result before an error or value is
 * recorded for it.
 */
public class PcResultImpl implements PcResult {

   private final Map<String, Exception> _guidToError = new HashMap<>();
   /**
    * The objects errors and values may be recorded for; checked and getMoRefs both use this set.
    */
   private final Set<ManagedObjectReference> _moRefs = new HashSet<>();
   private final Map<ManagedObjectReference, Map<String, Object>> _moRefToProps = new HashMap<>();
   private final Map<ManagedObjectReference, Map<String, Exception>> _moRefToPropErrors =
         new HashMap<>();
   private final Map<ManagedObjectReference, Exception> _moRefToError = new HashMap<>();
   /** The objects a server returned. */
   private final Set<ManagedObjectReference> _found = new HashSet<>();

   /**
    * Validate.notNull throws IllegalArgumentException for a null collection; duplicates collapse
    * into one entry.
    */
   public PcResultImpl(Collection<? extends ManagedObjectReference> moRefs) {
      Validate.notNull(moRefs, "moRefs");
      moRefs.forEach(this::addMoRef);
   }

   /**
    * No check here; adding an object twice changes nothing.
    */
   void addMoRef(ManagedObjectReference moRef) {
      _moRefs.add(moRef);
   }

   /**
    * Kept apart from _moRefs and never read by getProperty, only by isFound.
    */
   void markFound(ManagedObjectReference moRef) {
      _found.add(moRef);
   }

   boolean isFound(ManagedObjectReference moRef) {
      return _found.contains(moRef);
   }

   /**
    * Keyed by server GUID and not checked against _moRefs; a second call for the same guid
    * replaces the error and fails getProperty for every object whose getServerGuid matches.
    */
   void addGeneralError(String guid, Exception ex) {
      _guidToError.put(guid, ex);
   }

   void addMoRefError(ManagedObjectReference moRef, Exception ex) {
      _moRefToError.put(checked(moRef), ex);
   }

   /**
    * A property error wins over a value recorded for the same property, since getProperty checks
    * errors first.
    */
   void addPropertyError(ManagedObjectReference moRef, String propName, Exception ex) {
      _moRefToPropErrors.computeIfAbsent(checked(moRef), k -> new HashMap<>()).put(propName, ex);
   }

   void addPropertyValue(ManagedObjectReference moRef, String propName, Object value) {
      _moRefToProps.computeIfAbsent(checked(moRef), k -> new HashMap<>()).put(propName, value);
   }

   private ManagedObjectReference checked(ManagedObjectReference moRef) {
      Validate.notNull(moRef, "moRef");
      Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");
      return moRef;
   }

   /**
    * The live set itself, so objects added later through addMoRef show up in it.
    */
   @Override
   public Collection<ManagedObjectReference> getMoRefs() {
      return _moRefs;
   }

   @Override
   public Exception getErrorForGuid(String guid) {
      return _guidToError.get(guid);
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T> T getProperty(ManagedObjectReference moRef, String propName) {
      ManagedObjectReference key = checked(moRef);
      // A server error goes before the object's own error.
      Exception error = _guidToError.get(key.getServerGuid());
      if (error == null) {
         error = _moRefToError.get(key);
      }
      if (error != null) {
         throw new PcResultException(moRef, error);
      }
      // Map.of() stands in for an object with no property errors, so the lookup needs no null
      // check.
      error = _moRefToPropErrors.getOrDefault(key, Map.of()).get(propName);
      if (error != null) {
         throw new PcResultException(moRef, propName, error);
      }
      // Null both when no value was recorded and when null was recorded; the unchecked cast means
      // a wrong T fails only where the caller uses the value.
      return (T) _moRefToProps.getOrDefault(key, Map.of()).get(propName);
   }
}
