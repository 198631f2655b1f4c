package com.vmware.dr.client.shared.data.groups;

/**
 * Status of a protection group as the UI shows it.
 */
public enum GroupStatus {
   OK, Ready, Loading, Unknown, NotConfigured, ConfiguringProtection, RemovingProtection,
   RestoringPlaceholders, OperationsInProgress, Testing, TestComplete, CleaningUp, Recovering,
   Recovered, PartiallyRecovered, Reprotecting, PartiallyReprotected
}
