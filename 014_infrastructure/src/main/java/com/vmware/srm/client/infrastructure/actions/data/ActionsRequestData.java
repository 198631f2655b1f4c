/*
 * Holds the input of an action request as a mutable bean. Each setter stores the given array or
 * map as it is, and each getter returns that same reference. Every field stays null until it is
 * set.
 */
package com.vmware.srm.client.infrastructure.actions.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.util.Map;

/**
 * Input of the action providers: the actions asked for, the selected object (context), further
 * selected objects and data the UI adds.
 */
public class ActionsRequestData implements DrData {

   /**
    * Ids of the actions asked for; null until set, so readers check for null before iterating.
    */
   private String[] _actionIds;
   private MoRefData _context;
   /**
    * Selected objects besides _context; null until set, and it may be empty.
    */
   private MoRefData[] _secondaryContext;
   /**
    * Values keyed by name whose Object type is not declared here, so readers cast each value.
    */
   private Map<String, Object> _additionalData;

   public String[] getActionIds() {
      return _actionIds;
   }

   public void setActionIds(String[] actionIds) {
      _actionIds = actionIds;
   }

   public MoRefData getContext() {
      return _context;
   }

   public void setContext(MoRefData context) {
      _context = context;
   }

   public MoRefData[] getSecondaryContext() {
      return _secondaryContext;
   }

   public void setSecondaryContext(MoRefData[] secondaryContext) {
      _secondaryContext = secondaryContext;
   }

   public Map<String, Object> getAdditionalData() {
      return _additionalData;
   }

   public void setAdditionalData(Map<String, Object> additionalData) {
      _additionalData = additionalData;
   }
}
