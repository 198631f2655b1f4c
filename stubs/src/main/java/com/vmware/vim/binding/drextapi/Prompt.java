/* Stand-in for the vmodl bindings: a callout that waits until a user answers its prompt. */
package com.vmware.vim.binding.drextapi;

public class Prompt extends Callout {

   public String promptText;

   public Prompt() {
   }

   public Prompt(String description, String uuid, String promptText) {
      super(description, uuid);
      this.promptText = promptText;
   }

   public String getPromptText() {
      return promptText;
   }

   public void setPromptText(String promptText) {
      this.promptText = promptText;
   }
}
