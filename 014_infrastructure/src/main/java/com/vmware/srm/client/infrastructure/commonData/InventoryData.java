/*
 * Mutable bean for one tree node; toString prints all four fields, nested values included.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * A node of an inventory tree: reference, name, whether it has children and a status payload.
 */
public class InventoryData implements DrData {

   private MoRefData _moRef;
   private String _name;
   /**
    * Defaults to true, so a node counts as having children unless a caller sets it to false.
    */
   private boolean _expandable = true;
   /**
    * Any DrData payload; toString relies on the payload's own toString and prints null when no
    * payload is set.
    */
   private DrData _data;

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(MoRefData moRef) {
      _moRef = moRef;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public boolean isExpandable() {
      return _expandable;
   }

   public void setExpandable(boolean expandable) {
      _expandable = expandable;
   }

   public DrData getData() {
      return _data;
   }

   public void setData(DrData data) {
      _data = data;
   }

   @Override
   public String toString() {
      return "InventoryData {moRef = " + _moRef + ", name = " + _name + ", expandable = "
            + _expandable + ", data = " + _data + "}";
   }
}
