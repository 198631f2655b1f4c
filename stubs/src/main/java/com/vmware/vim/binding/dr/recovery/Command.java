/* Stand-in for the vmodl bindings: a callout that runs a command. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

public class Command extends Callout {

   public String command;
   public long timeout;
   public boolean runInRecoveredVm;

   public Command() {
   }

   public Command(String description, String uuid, String command, long timeout, boolean runInRecoveredVm) {
      setDescription(description);
      setUuid(uuid);
      this.command = command;
      this.timeout = timeout;
      this.runInRecoveredVm = runInRecoveredVm;
   }

   public String getCommand() {
      return command;
   }

   public void setCommand(String command) {
      this.command = command;
   }

   public long getTimeout() {
      return timeout;
   }

   public void setTimeout(long timeout) {
      this.timeout = timeout;
   }

   public boolean isRunInRecoveredVm() {
      return runInRecoveredVm;
   }

   public void setRunInRecoveredVm(boolean runInRecoveredVm) {
      this.runInRecoveredVm = runInRecoveredVm;
   }
}
