/*
 * Wraps a non-empty batch of property collector filter updates and offers flattened views of them.
 * The constructor first replaces null arrays inside each update with empty ones, which changes the
 * caller's FilterUpdate objects, so the getters can walk the arrays without null checks. Each
 * getter builds a new HashSet on every call, so entries that are equal collapse into one and order
 * is lost.
 */
package com.vmware.srm.client.topology.impl.vmomi.updates;

import com.vmware.srm.client.topology.client.vmomi.updates.PcUpdateResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingObject;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Simple wrapper for {@link FilterUpdate}.
 *
 * <p>For other stream related needs.
 *
 */
public class PcUpdateResultImpl implements PcUpdateResult {

   /**
    * A set, so two updates that are equal are stored only once.
    */
   final Set<FilterUpdate> _filterUpdates = new HashSet<>();

   /**
    * Constructor.
    *
    * @param updates retrieved updates.
    */
   public PcUpdateResultImpl(Collection<FilterUpdate> updates) {

      // Throws IllegalArgumentException when updates is null or empty.
      Validate.notEmpty(updates, "Updates cannot be null nor empty!");
      // Normalizes before storing, so every array the getters read is non-null.
      updates.forEach(this::replaceNullWithEmpty);
      _filterUpdates.addAll(updates);
   }

   @Override
   public Set<FilterUpdate> getFilterUpdates() {
      // Returns the internal set itself, not a copy.
      return _filterUpdates;
   }

   @Override
   public Set<ObjectUpdate> getObjectUpdates() {

      Set<ObjectUpdate> objUpdates = new HashSet<>();
      _filterUpdates.forEach(update -> {
         if (update.objectSet.length > 0) {
            objUpdates.addAll(Arrays.asList(update.objectSet));
         }
      });
      return objUpdates;
   }

   @Override
   public Set<Change> getChanges() {

      Set<Change> changes = new HashSet<>();
      _filterUpdates.forEach(update -> {
         // Flattens two levels: the change sets of every object update in every filter update.
         Arrays.stream(update.objectSet).forEach(objectUpdate -> {
            if (objectUpdate.changeSet.length > 0) {
               changes.addAll(Arrays.asList(objectUpdate.changeSet));
            }
         });
      });
      return changes;
   }

   @Override
   public Set<MissingObject> getMissingObjects() {

      Set<MissingObject> missingObjects = new HashSet<>();
      _filterUpdates.forEach(update -> {
         if (update.missingSet.length > 0) {
            missingObjects.addAll(Arrays.asList(update.missingSet));
         }
      });
      return missingObjects;
   }

   /**
    * Some update sets can have null objects or missingSet. Replace them with
    * empty entries.
    *
    * @param update to update.
    */
   private void replaceNullWithEmpty(FilterUpdate update) {
      if (update.missingSet == null) {
         update.missingSet = new MissingObject[] { };
      }
      if (update.objectSet == null) {
         update.objectSet = new ObjectUpdate[] { };
      } else {
         // Only a null changeSet is replaced; the other ObjectUpdate fields are left as they are.
         Arrays.stream(update.objectSet).forEach(objectUpdate -> {
            if (objectUpdate.changeSet == null) {
               objectUpdate.changeSet = new Change[] { };
            }
         });
      }
   }
}
