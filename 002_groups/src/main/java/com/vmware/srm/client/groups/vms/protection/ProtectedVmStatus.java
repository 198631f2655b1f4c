package com.vmware.srm.client.groups.vms.protection;

/**
 * ManagedObjectStatus for ProtectedVMs
 * Defines a list of identifiers for common statuses of protected vms.
 * These are used to provide status and error messages in a localized way.
 *
 */
public enum ProtectedVmStatus {
   /**
    * Renaming a constant changes its name(), and adding or reordering constants changes ordinal
    * values that code reading these statuses may rely on.
    */
   loading,
   notConfigured,
   configuringProtection,
   removingProtection,
   restoringPlaceholder,

   deviceNotFound,
   placeholderVmDeleted,
   abrConfigurationError,
   placeholderCreationError,

   ok,
   invalid,
   missingMapping,

   replicationError,
   replicationWarning,

   mappingConflict,
   missingUnprotectedVm,

   vvolConfigurationError,
   vvolConfigurationWarning
}
