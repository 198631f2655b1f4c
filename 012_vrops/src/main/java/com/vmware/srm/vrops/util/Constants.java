/*
 * String constants for the adapter utilities. The tests expect NONE to stand in for null values
 * and SEPARATOR to go between joined fault messages.
 */
package com.vmware.srm.vrops.util;

/**
 * A collection of constants.
 */
public class Constants {
   public static final String RI_INSTANCE_UUID = "InstanceUuid";
   public static final String YES = "Yes";
   public static final String NO = "No";
   public static final String REPLICATION_ROOT = "_replicationRoot";
   public static final String REPLICATION_ROOT_UI = "Replication Root Folder";
   public static final String RECOVERY_ROOT = "_recoveryRoot";
   public static final String RECOVERY_ROOT_UI = "Recovery Root Folder";
   /**
    * Joins messages, so two faults "a" and "b" become "a, b".
    */
   public static final String SEPARATOR = ", ";
   public static final String NONE = "None";
   public static final String OK = "OK";
}
