/* Stand-in for the vmodl bindings: a callout that runs a command on the server or in the recovered virtual machine. */
package com.vmware.vim.binding.drextapi;

public class Command extends Callout {

   public String command;
   public long timeout;
   public boolean runInRecoveredVm;

   public Command() {
   }

   public Command(String description, String uuid, String command, long timeout, boolean runInRecoveredVm) {
      super(description, uuid);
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
