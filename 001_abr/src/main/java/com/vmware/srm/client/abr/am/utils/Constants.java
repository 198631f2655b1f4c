package com.vmware.srm.client.abr.am.utils;

/**
 * Shared constants: the placeholder name, the pair-name format that joins local and remote names
 * with a double arrow, and parameter keys.
 */
public class Constants {
   public static final String ARRAY_MANAGER_EMPTY_NAME = "- -";
   public static final String ARRAY_MANAGER_UNKNOWN_KEY = "arrayManager.name.unknown";
   public static final String ARRAY_PAIR_NAME_FORMATTER = "%s \u2194 %s";
   public static final String PASSWORD = "password";
   public static final String USERNAME = "username";
}
