/* Stand-in for the SSO client: base64 decoding (line breaks allowed). */
package com.vmware.vim.sso.client.util.codec;

public final class Base64 {

   private Base64() {
   }

   public static byte[] decodeBase64(String text) {
      return java.util.Base64.getMimeDecoder().decode(text);
   }
}
