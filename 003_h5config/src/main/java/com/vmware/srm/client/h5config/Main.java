/*
 * Entry point that runs the engine and turns the outcome into an exit status: 0 when run returns,
 * 1 after printing the error.
 */
package com.vmware.srm.client.h5config;

import java.io.IOException;

public class Main {

   private static void printError(Exception exc) throws IOException {
      exc.printStackTrace(System.out);

      if (exc.getMessage() != null) {
         System.err.println(exc.getMessage());
      } else {
         System.err.println(exc);
      }
   }

   public static void main(String[] args) throws Exception {
      try {
         Engine engine = new Engine();
         engine.run(args);

         System.exit(0);
      } catch(Exception e) {
         printError(e);

         System.exit(1);
      }
   }
}
