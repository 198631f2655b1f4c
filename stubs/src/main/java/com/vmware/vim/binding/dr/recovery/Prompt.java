/* Stand-in for the vmodl bindings: a callout that waits for an answer. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

public class Prompt extends Callout {

   public String promptText;

   public Prompt() {
   }

   public Prompt(String description, String uuid, String promptText) {
      setDescription(description);
      setUuid(uuid);
      this.promptText = promptText;
   }

   public String getPromptText() {
      return promptText;
   }

   public void setPromptText(String promptText) {
      this.promptText = promptText;
   }
}
