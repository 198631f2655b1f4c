/*
 * Holds the prompt and message texts shared by the request classes. Most are String.format
 * patterns whose placeholders the callers fill positionally.
 */
package com.vmware.srm.client.impex.tool.io.request;

/**
 * Contains predefined constants used in requests
 *
 */
public class RequestConstants
{
   // shared
   public static final String BOOL_ANSWER_YES = "y";
   /**
    * Answers are compared with equals, so only a lowercase "y" or "n" is accepted.
    */
   public static final String BOOL_ANSWER_NO = "n";
   /**
    * Placeholders are question, yes and no: for example "Proceed?", "y", "n" gives "Proceed?
    * (y/n):".
    */
   public static final String BOOL_QUESTION = "%s (%s/%s):";
   public static final String BOOL_WRONG_INPUT = "Bad input, enter %s/%s:";

   public static final String CREDENTIALS_USERNAME = "Enter username for %s:";
   public static final String CREDENTIALS_USERNAME_WRONG_INPUT =
      "Enter a valid username for %s:";
   public static final String CREDENTIALS_PASSWORD = "Enter password for %s:";

   /**
    * An empty answer is replaced with "PKCS12" by KeyStoreRequest.
    */
   public static final String KS_TYPE =
      "Enter keystore type (or press Enter in case you use the default - PKCS12):";
   public static final String KS_PATH = "Enter keystore path:";
   public static final String KS_PASS = "Enter keystore password:";
   public static final String KS_CERT_ALIAS = "Enter keystore certificate alias:";
   public static final String KS_KEY_ALIAS = "Enter keystore key alias:";
   public static final String KS_KEY_PASS = "Enter keystore key password:";

   public static final String SA_PATH = "Enter service account file path:";

   public static final String LSPP_HOST =
      "Enter host name or IP address of a Lookup Service:";
   /**
    * An empty answer is replaced with IoConstants.DEFAULT_PORT by LsppRequest.
    */
   public static final String LSPP_PORT =
      "Enter port (or press Enter in case you use the default - 443):";
   public static final String LSPP_PORT_WRONG_INPUT =
      "Enter a valid port (or press Enter in case you use the default - 443):";

   public static final String SRM_NO_SERVERS = "No SRM servers found.";
   public static final String SRM_ONE_SERVER = "One SRM server found: %s (%s)";
   public static final String SRM_MULTIPLE = "Available SRM servers:";
   public static final String SRM_MULTIPLE_SAME_NAME =
      "Multiple servers with identical names: '%s'";
   public static final String SRM_LIST = "- %s (%s)";
   /**
    * Placeholders are index, local name and remote name, for example "[0] A -> B".
    */
   public static final String SELECTION = "[%s] %s -> %s";
   /**
    * Placeholders are index, local name, local GUID, remote name and remote GUID; used when names
    * alone do not identify a pair.
    */
   public static final String SELECTION_DETAILED = "[%s] %s (%s) -> %s (%s)";
   public static final String PROMPT_SELECTION = "Enter a number:";
   /**
    * Filled with the last valid index, so three servers give "Enter a number in range [0:2]:".
    */
   public static final String SELECTION_BAD_INPUT =
      "Enter a number in range [0:%s]:";
}
