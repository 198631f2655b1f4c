/* Stand-in for the monitoring host's adapter SDK: a message shown to the host's user (the text may be missing). */
package com.vmware.vcops.common.l10n;

public class LocalizedMsg {

   private final String _text;

   public LocalizedMsg(String text) {
      _text = text;
   }

   @Override
   public String toString() {
      return _text;
   }
}
