/*
 * Represents a VM power state as a scripting object whose id and name are both the state's string
 * form, with a static registry keyed by that string. The two constants fill the registry when the
 * class loads. get resolves an id for workflows, and values lists what is registered.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.vim.binding.vim.VirtualMachine;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@VsoFinder(name = VirtualMachinePowerState.TYPE, idAccessor = "getId()")
@VsoObject(description = "Represents final power state for this VirtualMachine after recovery")
public class VirtualMachinePowerState extends ScriptingObject {

   public static final String TYPE = "VirtualMachinePowerState";

   private VirtualMachine.PowerState powerState;
   /**
    * Must stay declared above the two constants: static initializers run in textual order, and the
    * constructor writes into this map.
    */
   private static Map<String, VirtualMachinePowerState> powerStateMap = new HashMap<>();
   public final static VirtualMachinePowerState _poweredOff = new VirtualMachinePowerState(VirtualMachine.PowerState.poweredOff);
   public final static VirtualMachinePowerState _poweredOn = new VirtualMachinePowerState(VirtualMachine.PowerState.poweredOn);

   /**
    * A new instance for an existing state replaces the registry entry, so get then returns the
    * newest object for that string.
    */
   public VirtualMachinePowerState(VirtualMachine.PowerState powerState) {
      this.setName(powerState.toString());
      this.setId(powerState.toString());
      this.powerState = powerState;
      powerStateMap.put(powerState.toString(), this);
   }

   /**
    * Both a null id and an unknown id raise a runtime exception; this method never returns null.
    */
   @VsoMethod
   public static VirtualMachinePowerState get(String id) {
      if (id == null) {
         throw ExceptionsDecorator.getRuntimeException("VirtualMachinePowerState does not permit null id.");
      }
      VirtualMachinePowerState powerState = powerStateMap.get(id);
      if (powerState == null) {
         throw ExceptionsDecorator.getRuntimeException("No such PowerState: %s", id);
      }
      return powerState;
   }

   public static Collection<VirtualMachinePowerState> values() {
      return powerStateMap.values();
   }

   public VirtualMachine.PowerState getPowerState() {
      return powerState;
   }
}
