package com.vmware.dr.client.shared.issues.data;

/**
 * Severity of an issue.
 */
public enum IssueStatus {
   warning, error
}
