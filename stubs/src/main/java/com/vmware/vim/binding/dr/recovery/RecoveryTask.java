/* Stand-in for the vmodl bindings: the task of a running recovery plan. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface RecoveryTask extends Task {

   void cancelRecovery(Future<Void> result);

   void answerUserPrompt(String key, boolean cancel, String response, Future<Void> result);

   void getUserPrompt(Future<PromptRecord[]> result);

   public static class PromptRecord extends DataObjectImpl {

      public String key;
      public Calendar raisedTime;
      public Prompt prompt;

      public PromptRecord() {
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public Calendar getRaisedTime() {
         return raisedTime;
      }

      public void setRaisedTime(Calendar raisedTime) {
         this.raisedTime = raisedTime;
      }

      public Prompt getPrompt() {
         return prompt;
      }

      public void setPrompt(Prompt prompt) {
         this.prompt = prompt;
      }
   }
}
