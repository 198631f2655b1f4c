/*
 * Reads a Lookup Service host and port and returns them as an Lspp. It asks for the port again
 * until the answer is empty or a decimal number no larger than 65535, and an empty port is
 * replaced by IoConstants.DEFAULT_PORT.
 */
package com.vmware.srm.client.impex.tool.io.request;

import static com.vmware.srm.client.impex.tool.io.request.RequestConstants.*;

import com.vmware.srm.client.impex.IoConstants;
import com.vmware.srm.client.impex.tool.io.IOHelper;
import com.vmware.srm.client.impex.tool.io.data.Lspp;

import org.apache.commons.lang.StringUtils;

public class LsppRequest extends Request<Lspp>
{
   private final IOHelper _ioHelper;

   public LsppRequest(IOHelper ioHelper)
   {
      super(false);
      _ioHelper = ioHelper;
   }

   @Override
   public Lspp handle()
   {
      return collect();
   }

   private Lspp collect()
   {
      String host = _ioHelper.readln(LSPP_HOST);
      String port = _ioHelper.readln(LSPP_PORT);
      // An empty answer leaves the loop at once. isNumeric rejects signs and letters, so "-1" and
      // "8o" are asked again. The host is accepted without any check.
      while (!StringUtils.isEmpty(port) && (!StringUtils.isNumeric(port) || !isInPortRange(port)))
      {
         port = _ioHelper.readln(LSPP_PORT_WRONG_INPUT);
      }

      return new Lspp(host, processPort(port));
   }

   private int processPort(String port)
   {
      return StringUtils.isEmpty(port) ? IoConstants.DEFAULT_PORT : Integer.parseInt(port);
   }

   private boolean isInPortRange(String port)
   {
      // The length test runs first and short-circuits, so parseInt never sees more than five
      // digits and cannot overflow. "99999" parses but fails the bound, while "0" and "00443"
      // pass.
      return port.length() <= 5 && Integer.parseInt(port) <= 65535;
   }

}
