/*
 * Reads six keystore settings in a fixed prompt order, two of them through readPass, and packs
 * them into a KeyStoreData.
 */
package com.vmware.srm.client.impex.tool.io.request;

import static com.vmware.srm.client.impex.tool.io.request.RequestConstants.*;

import com.vmware.srm.client.impex.tool.io.IOHelper;
import com.vmware.srm.client.impex.tool.io.data.KeyStoreData;

import org.apache.commons.lang.StringUtils;

public class KeyStoreRequest extends Request<KeyStoreData>
{
   private final IOHelper _ioHelper;

   public KeyStoreRequest(IOHelper ioHelper)
   {
      super(false);
      _ioHelper = ioHelper;
   }

   @Override
   public KeyStoreData handle()
   {
      return collect();
   }

   private KeyStoreData collect()
   {
      String type = _ioHelper.readln(KS_TYPE);
      String path = _ioHelper.readln(KS_PATH);
      String pass = _ioHelper.readPass(KS_PASS);
      String certAlias = _ioHelper.readln(KS_CERT_ALIAS);
      String keyAlias = _ioHelper.readln(KS_KEY_ALIAS);
      String keyPass = _ioHelper.readPass(KS_KEY_PASS);

      // Path, aliases and both passwords are not validated, so empty answers reach KeyStoreData
      // unchanged.
      return new KeyStoreData(processType(type), path, pass, certAlias, keyAlias, keyPass);
   }

   private String processType(String type)
   {
      // A null or empty type answer becomes "PKCS12". Any other text, including whitespace, is
      // passed through as typed.
      return StringUtils.isEmpty(type) ? "PKCS12" : type;
   }
}
