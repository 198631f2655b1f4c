/*
 * Asks once for a service account file path and returns the raw line, with no validation and no
 * retry.
 */
package com.vmware.srm.client.impex.tool.io.request;

import static com.vmware.srm.client.impex.tool.io.request.RequestConstants.*;

import com.vmware.srm.client.impex.tool.io.IOHelper;

public class SAPathRequest extends Request<String>
{
   private final IOHelper _ioHelper;

   public SAPathRequest(IOHelper ioHelper)
   {
      super(false);
      _ioHelper = ioHelper;
   }

   @Override
   public String handle()
   {
      return _ioHelper.readln(SA_PATH);
   }
}
