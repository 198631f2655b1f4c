/*
 * JAXB record for one array manager connection spec: a key plus address and opaque key-value
 * arrays. ConnectionSpecConverter fills it from server specs, and
 * ArrayManagerConverter.connectionSpecToVmodl turns it back into AdapterConnectionSpec with
 * credentials added.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML order is key, address, opaque, which differs from the constructor's argument order.
 */
@XmlType(propOrder = {"key", "address", "opaque"})
@XmlRootElement(name = "ConnectionSpec")
public class IeConnectionSpec extends Configurable {
   private static final long serialVersionUID = 1L;

   private String key;
   private IeKeyValue[] opaque;
   private IeKeyValue[] address;

   public IeConnectionSpec() {
      // for JAXB
   }

   // Takes opaque before address, so callers must pass arguments in this order, as
   // ConnectionSpecConverter does.
   public IeConnectionSpec(String key, IeKeyValue[] opaque, IeKeyValue[] address) {
      this.key = key;
      this.opaque = opaque;
      this.address = address;
   }

   @XmlElement(required = false)
   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   // ConnectionSpecConverter always supplies a non-null array here, empty when the source had no
   // entries.
   @XmlElement(required = false, nillable = true)
   public IeKeyValue[] getAddress() {
      return address;
   }

   public void setAddress(IeKeyValue[] address) {
      this.address = address;
   }

   @XmlElement(required = false, nillable = true)
   public IeKeyValue[] getOpaque() {
      return opaque;
   }

   public void setOpaque(IeKeyValue[] opaque) {
      this.opaque = opaque;
   }
}
