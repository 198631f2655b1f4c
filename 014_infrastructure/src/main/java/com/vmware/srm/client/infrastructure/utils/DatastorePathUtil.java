package com.vmware.srm.client.infrastructure.utils;

/**
 * Parts of a datastore path "[datastore] directory/file".
 */
public class DatastorePathUtil {

   /** The datastore name, null when the path has no "[...]" part. */
   public static String getDatastore(String dsPath) {
      int end = dsPath.indexOf(']');
      return dsPath.startsWith("[") && end > 0 ? dsPath.substring(1, end) : null;
   }

   /** The directory part, empty when the file lies at the datastore root. */
   public static String getDirectory(String dsPath) {
      String path = getPath(dsPath);
      int slash = path.lastIndexOf('/');
      return slash < 0 ? "" : path.substring(0, slash);
   }

   /** The last part of the path. */
   public static String getFilename(String dsPath) {
      String path = getPath(dsPath);
      return path.substring(path.lastIndexOf('/') + 1);
   }

   private static String getPath(String dsPath) {
      return dsPath.substring(dsPath.indexOf(']') + 1).trim();
   }
}
