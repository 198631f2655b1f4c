/*
 * String constants shared by export and import: the two site prefixes and the vCenter root folder
 * id that IdBuilder combines into portable IDs, the per-type ID prefixes, and the section keys
 * under which ConfigurablesWrapper stores its lists.
 */
package com.vmware.srm.client.impex.tool;

public class Constants {
   /* The following root constants are consistent across environments */
   public static final String VC_ROOT_FOLDER = "group-d1";
   /**
    * IdBuilder puts l_ before objects of the local vCenter and r_ before those of the remote one,
    * e.g. l_folder_group-d1 for the local root folder.
    */
   public static final String LOCAL_PREFIX = "l_";
   public static final String REMOTE_PREFIX = "r_";
   public static final String RECOVERY_ROOT_FOLDER = "DrRecoveryRootFolder";
   public static final String REPLICATION_ROOT_FOLDER = "DrReplicationRootFolder";

   /* The following id prefixes are consistent across environments */
   public static final String PG_ID = "pg_";
   public static final String DC_ID = "dc_";
   public static final String FOLDER_ID = "folder_";
   public static final String VM_ID = "vm_";
   public static final String NETWORK_ID = "network_";
   public static final String DATASTORE_ID = "datastore_";
   public static final String COMPUTE_RESOURCE_ID = "computeResource_";
   public static final String RESOURCE_ID = "resource_";
   public static final String HOST_ID = "host_";

   /* Keys to lookup data */
   public static final String INVENTORY = "Inventory";
   public static final String MAPPINGS = "Mappings";
   public static final String PLACEHOLDERS = "Placeholders";
   public static final String ARRAY_MANAGERS = "ArrayManagers";
   public static final String PROTECTION_GROUPS = "ProtectionGroups";
   public static final String RECOVERY_PLANS = "RecoveryPlans";
   public static final String VM_SETTINGS = "VMSettings";
   public static final String ADVANCED_SETTINGS = "AdvancedSettings";
}
