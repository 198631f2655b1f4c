/*
 * Holds one callout spec for XML export and import: a position name plus the callouts run at that
 * point, written as a CalloutSpec element with position before callouts.
 */
package com.vmware.srm.client.impex.configurables.plans;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.common.IeRecoveryCallout;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.NoArgsConstructor;

import org.apache.commons.collections.CollectionUtils;

@XmlType(propOrder = { "position", "callouts" })
@XmlRootElement(name = "CalloutSpec")
@NoArgsConstructor
public class IeCalloutSpec extends Configurable {

   private static final long serialVersionUID = 1L;
   private String position;
   private List<IeRecoveryCallout> callouts;

   public IeCalloutSpec(String position, List<IeRecoveryCallout> callouts) {
      this.position = position;
      this.callouts = callouts;
   }

   @XmlElement(required = false)
   public String getPosition() {
      return position;
   }

   public void setPosition(String position) {
      this.position = position;
   }

   // An empty list is reported as null so JAXB leaves the callouts out entirely. After a round
   // trip an empty list and a missing one look the same, and CalloutSpecConverter.toVmodl receives
   // null for both.
   @XmlElementRef(required = false)
   public List<IeRecoveryCallout> getCallouts() {
      if (CollectionUtils.isEmpty(callouts)) {
         return null;
      } else {
         return callouts;
      }
   }

   public void setCallouts(List<IeRecoveryCallout>  callouts) {
      this.callouts = callouts;
   }

}
