/* Stand-in for the vmodl bindings: a message with its catalog key, as faults carry them. */
package com.vmware.vim.binding.vmodl;

public class LocalizableMessage extends DynamicData {

   private static final long serialVersionUID = 1L;

   private String key;
   private String message;

   public LocalizableMessage() {
   }

   public LocalizableMessage(String key, String message) {
      this.key = key;
      this.message = message;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }
}
