/*
 * Prompts for a username and password that name the given target, and returns them as a
 * Credentials pair; only the username is prompted for again on bad input.
 */
package com.vmware.srm.client.impex.tool.io.request;

import static com.vmware.srm.client.impex.tool.io.request.RequestConstants.*;

import com.vmware.srm.client.impex.tool.io.IOHelper;
import com.vmware.srm.client.impex.tool.io.data.Credentials;

public class CredentialsRequest extends Request<Credentials>
{
   private final String _target;
   private final IOHelper _ioHelper;

   public CredentialsRequest(IOHelper ioHelper, String target)
   {
      super(false);
      _ioHelper = ioHelper;
      _target = target;
   }

   @Override
   public Credentials handle()
   {
      return collect();
   }

   protected Credentials collect()
   {
      String username = _ioHelper.readln(String.format(CREDENTIALS_USERNAME, _target));
      // An empty username is refused, but whitespace-only input has a non-zero length and is
      // accepted. The password is read once with no check, so an empty one is passed on as it is.
      while (username.length() == 0)
      {
         username = _ioHelper.readln(String.format(CREDENTIALS_USERNAME_WRONG_INPUT, _target));
      }
      String password = _ioHelper.readPass(String.format(CREDENTIALS_PASSWORD, _target));

      return new Credentials(username, password);
   }
}
