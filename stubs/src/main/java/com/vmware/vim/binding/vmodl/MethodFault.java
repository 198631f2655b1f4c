/* Stand-in for the vmodl bindings: the base of every fault a server method declares. */
package com.vmware.vim.binding.vmodl;

public class MethodFault extends RuntimeException implements DataObject {

   private static final long serialVersionUID = 1L;

   private String message;
   private Throwable faultCause;
   private LocalizableMessage[] faultMessage;

   public MethodFault() {
   }

   public MethodFault(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public Throwable getFaultCause() {
      return faultCause;
   }

   public void setFaultCause(Throwable faultCause) {
      this.faultCause = faultCause;
   }

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }

   @Override
   public synchronized Throwable getCause() {
      return faultCause;
   }
}
