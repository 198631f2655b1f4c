/*
 * Carries one inventory mapping between a protected-site object and a recovery-site object to the
 * UI. It holds the two object references with their names and parents, whether each parent's name
 * is used, and folder trees for choosing locations on each side. It also holds the reverse mapping
 * found on the paired site and optional extra DrData for each object. It is data only: accessors
 * store and return the values given, and no field is derived from another.
 */
package com.vmware.dr.client.shared.data.mappings;

import com.vmware.dr.client.shared.data.FolderTreeData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * One inventory mapping (protected object to recovery object) as shown in the UI, with names,
 * parents, folder trees and the reverse mapping found on the paired site.
 */
public class InventoryMappingData implements DrData {
   /** Whether the paired site maps the recovery object back. */
   public enum ReverseMappingType {
      Yes, No, Different
   }

   /**
    * Primary and secondary are the two ends of the mapping; the two-argument constructor sets only
    * these.
    */
   private MoRefData _primaryObject;
   private MoRefData _secondaryObject;
   private String _primaryObjectName;
   private String _secondaryObjectName;
   private MoRefData _parentPrimaryObject;
   private MoRefData _parentSecondaryObject;
   /**
    * Flags for whether each side's parent name is used; both start false and are independent of
    * whether a parent reference is set.
    */
   private boolean _primaryParentNameUsed;
   private boolean _secondaryParentNameUsed;
   private MoRefData _reverseRecoveryObject;
   /**
    * Defaults to No, so a mapping never given a reverse mapping reports none; the string form
    * below stays null until set and is not derived from this value.
    */
   private ReverseMappingType _hasReverseMappingType = ReverseMappingType.No;
   private String _hasReverseMappingString;
   private boolean _placeholderMapping;
   /**
    * The three folder tree arrays are kept by reference, so changing an array after setting it
    * changes what this object returns.
    */
   private FolderTreeData[] _primaryFolderTreeData;
   private FolderTreeData[] _secondaryFolderTreeData;
   private FolderTreeData[] _reverseFolderTreeData;
   /**
    * Each extra-data field accepts any DrData; the field type does not fix which concrete class a
    * reader gets back.
    */
   private DrData _primaryObjectAdditionalData;
   private DrData _secondaryObjectAdditionalData;
   private DrData _primaryParentObjectAdditionalData;
   private DrData _secondaryParentObjectAdditionalData;
   private DrData _reverseRecoveryObjectAdditionalData;

   /**
    * Leaves every reference null, both flags false and the reverse mapping type at No.
    */
   public InventoryMappingData() {
   }

   /**
    * Sets both ends of the mapping; names, parents, trees and extra data stay unset for the
    * setters to fill.
    */
   public InventoryMappingData(MoRefData primaryObject, MoRefData secondaryObject) {
      _primaryObject = primaryObject;
      _secondaryObject = secondaryObject;
   }

   public MoRefData getPrimaryObject() {
      return _primaryObject;
   }

   public void setPrimaryObject(MoRefData primaryObject) {
      _primaryObject = primaryObject;
   }

   public MoRefData getSecondaryObject() {
      return _secondaryObject;
   }

   public void setSecondaryObject(MoRefData secondaryObject) {
      _secondaryObject = secondaryObject;
   }

   public String getPrimaryObjectName() {
      return _primaryObjectName;
   }

   public void setPrimaryObjectName(String primaryObjectName) {
      _primaryObjectName = primaryObjectName;
   }

   public String getSecondaryObjectName() {
      return _secondaryObjectName;
   }

   public void setSecondaryObjectName(String secondaryObjectName) {
      _secondaryObjectName = secondaryObjectName;
   }

   public MoRefData getParentPrimaryObject() {
      return _parentPrimaryObject;
   }

   public void setParentPrimaryObject(MoRefData parentPrimaryObject) {
      _parentPrimaryObject = parentPrimaryObject;
   }

   public MoRefData getParentSecondaryObject() {
      return _parentSecondaryObject;
   }

   public void setParentSecondaryObject(MoRefData parentSecondaryObject) {
      _parentSecondaryObject = parentSecondaryObject;
   }

   public boolean isPrimaryParentNameUsed() {
      return _primaryParentNameUsed;
   }

   public void setPrimaryParentNameUsed(boolean primaryParentNameUsed) {
      _primaryParentNameUsed = primaryParentNameUsed;
   }

   public boolean isSecondaryParentNameUsed() {
      return _secondaryParentNameUsed;
   }

   public void setSecondaryParentNameUsed(boolean secondaryParentNameUsed) {
      _secondaryParentNameUsed = secondaryParentNameUsed;
   }

   public MoRefData getReverseRecoveryObject() {
      return _reverseRecoveryObject;
   }

   public void setReverseRecoveryObject(MoRefData reverseRecoveryObject) {
      _reverseRecoveryObject = reverseRecoveryObject;
   }

   public ReverseMappingType getHasReverseMappingType() {
      return _hasReverseMappingType;
   }

   /**
    * Accepts null, which replaces the No default.
    */
   public void setHasReverseMappingType(ReverseMappingType hasReverseMappingType) {
      _hasReverseMappingType = hasReverseMappingType;
   }

   public String getHasReverseMappingString() {
      return _hasReverseMappingString;
   }

   /**
    * Set independently of the enum field, so the two can disagree unless the caller keeps them
    * together.
    */
   public void setHasReverseMappingString(String hasReverseMappingString) {
      _hasReverseMappingString = hasReverseMappingString;
   }

   public boolean isPlaceholderMapping() {
      return _placeholderMapping;
   }

   public void setPlaceholderMapping(boolean placeholderMapping) {
      _placeholderMapping = placeholderMapping;
   }

   public FolderTreeData[] getPrimaryFolderTreeData() {
      return _primaryFolderTreeData;
   }

   public void setPrimaryFolderTreeData(FolderTreeData[] primaryFolderTreeData) {
      _primaryFolderTreeData = primaryFolderTreeData;
   }

   public FolderTreeData[] getSecondaryFolderTreeData() {
      return _secondaryFolderTreeData;
   }

   public void setSecondaryFolderTreeData(FolderTreeData[] secondaryFolderTreeData) {
      _secondaryFolderTreeData = secondaryFolderTreeData;
   }

   public FolderTreeData[] getReverseFolderTreeData() {
      return _reverseFolderTreeData;
   }

   public void setReverseFolderTreeData(FolderTreeData[] reverseFolderTreeData) {
      _reverseFolderTreeData = reverseFolderTreeData;
   }

   public DrData getPrimaryObjectAdditionalData() {
      return _primaryObjectAdditionalData;
   }

   /**
    * The extra-data setters store the value as given, null included.
    */
   public void setPrimaryObjectAdditionalData(DrData data) {
      _primaryObjectAdditionalData = data;
   }

   public DrData getSecondaryObjectAdditionalData() {
      return _secondaryObjectAdditionalData;
   }

   public void setSecondaryObjectAdditionalData(DrData data) {
      _secondaryObjectAdditionalData = data;
   }

   public DrData getPrimaryParentObjectAdditionalData() {
      return _primaryParentObjectAdditionalData;
   }

   public void setPrimaryParentObjectAdditionalData(DrData data) {
      _primaryParentObjectAdditionalData = data;
   }

   public DrData getSecondaryParentObjectAdditionalData() {
      return _secondaryParentObjectAdditionalData;
   }

   public void setSecondaryParentObjectAdditionalData(DrData data) {
      _secondaryParentObjectAdditionalData = data;
   }

   public DrData getReverseRecoveryObjectAdditionalData() {
      return _reverseRecoveryObjectAdditionalData;
   }

   /**
    * The reverse recovery object's extra data is independent of whether _reverseRecoveryObject is
    * set.
    */
   public void setReverseRecoveryObjectAdditionalData(DrData data) {
      _reverseRecoveryObjectAdditionalData = data;
   }
}
