/*
 * Ends the request sequence: it is built as final, collects no input, and hands out an exit code
 * and message through getExitStatus, which the base class refuses for other requests.
 */
package com.vmware.srm.client.impex.tool.io.request;

import com.vmware.srm.client.impex.tool.io.InputWaiterRequester;

public final class FinalRequest extends Request<Void>
{
   private final InputWaiterRequester.ExitStatus _exitStatus;

   public FinalRequest(int exitCode, String exitMessage)
   {
      super(true);
      _exitStatus = new InputWaiterRequester.ExitStatus(exitCode, exitMessage);
   }

   @Override
   public Void handle()
   {
      return null;
   }

   @Override
   public InputWaiterRequester.ExitStatus getExitStatus()
   {
      return _exitStatus;
   }
}
