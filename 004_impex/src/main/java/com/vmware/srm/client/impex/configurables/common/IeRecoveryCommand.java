/*
 * Import/export form of a recovery command callout, written as a RecoveryCommand element with its
 * four properties in propOrder order; RecoveryCommandConverter copies it to and from the recovery
 * Command type.
 */
package com.vmware.srm.client.impex.configurables.common;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"command", "description", "runInRecoveredVm", "timeout"})
@XmlRootElement(name = "RecoveryCommand")
public class IeRecoveryCommand extends IeRecoveryCallout {

   private static final long serialVersionUID = 1L;

   private String command;

   private String description;

   // The primitive fields have no @XmlElement and start as false and 0 under the no-argument
   // constructor, which JAXB calls before the setters.
   private boolean runInRecoveredVm;

   private long timeout;

   public IeRecoveryCommand() {
   }

   // The parameter order differs from the Command constructor, where description comes before
   // command; RecoveryCommandConverter.fromVmodl passes arguments in this order.
   public IeRecoveryCommand(final String command,
                            final String description,
                            final boolean runInRecoveredVm,
                            final long timeout) {
      this.command = command;
      this.description = description;
      this.runInRecoveredVm = runInRecoveredVm;
      this.timeout = timeout;
   }

   @XmlElement(required = false)
   public String getCommand() {
      return command;
   }

   public void setCommand(final String command) {
      this.command = command;
   }

   @XmlElement(required = false)
   public String getDescription() {
      return description;
   }

   public void setDescription(final String description) {
      this.description = description;
   }

   public boolean isRunInRecoveredVm() {
      return runInRecoveredVm;
   }

   public void setRunInRecoveredVm(final boolean runInRecoveredVm) {
      this.runInRecoveredVm = runInRecoveredVm;
   }

   public long getTimeout() {
      return timeout;
   }

   public void setTimeout(final long timeout) {
      this.timeout = timeout;
   }
}
