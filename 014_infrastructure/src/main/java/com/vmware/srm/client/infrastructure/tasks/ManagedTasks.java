package com.vmware.srm.client.infrastructure.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.infrastructure.tasks.data.ManagedTaskData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The registry of managed tasks: work done in this process that the UI follows by the task's
 * reference. A finished task is kept for an hour after it ended.
 */
public final class ManagedTasks {

   /** The type of a managed task's reference. */
   public static final String TYPE = "DrManagedTask";

   private static final long KEEP_MILLIS = 3_600_000;
   private static final AtomicLong COUNTER = new AtomicLong();
   private static final Map<String, Entry> TASKS = new ConcurrentHashMap<>();

   private static final class Entry {
      final Promise<Object> promise;
      volatile PromiseResult<Object> outcome;
      volatile long endTime;

      Entry(Promise<Object> promise) {
         this.promise = promise;
      }
   }

   private ManagedTasks() {
   }

   @SuppressWarnings("unchecked")
   static ManagedObjectReference register(Promise<?> work) {
      long now = System.currentTimeMillis();
      TASKS.values().removeIf(e -> e.outcome != null && now - e.endTime > KEEP_MILLIS);
      String id = "managedTask-" + COUNTER.incrementAndGet();
      Entry entry = new Entry((Promise<Object>) work);
      TASKS.put(id, entry);
      entry.promise.materialize().onSuccess(outcome -> {
         entry.endTime = System.currentTimeMillis();
         entry.outcome = outcome;
      });
      return new ManagedObjectReference(TYPE, id, null);
   }

   static boolean isManaged(ManagedObjectReference ref) {
      return ref != null && TYPE.equals(ref.getType());
   }

   /** The work of a managed task; null for an unknown one. */
   static Promise<Object> get(ManagedObjectReference ref) {
      Entry entry = TASKS.get(ref.getValue());
      return entry == null ? null : entry.promise;
   }

   /** State and outcome of a managed task; null for an unknown one. */
   public static ManagedTaskData getInfo(ManagedObjectReference ref) {
      Entry entry = isManaged(ref) ? TASKS.get(ref.getValue()) : null;
      if (entry == null) {
         return null;
      }
      PromiseResult<Object> outcome = entry.outcome;
      ManagedTaskData data = new ManagedTaskData();
      data.setTask(new MoRefData(ref));
      if (outcome == null) {
         data.setState(ManagedTaskData.State.running);
      } else if (outcome.isSuccessful()) {
         data.setState(ManagedTaskData.State.success);
         data.setResult(toDrData(outcome.getResult()));
      } else {
         data.setState(ManagedTaskData.State.error);
         data.setError(DrFaultImpl.from(outcome.getError()));
      }
      return data;
   }

   /** References become {@link MoRefData}; a result that is no DrData is not shown. */
   private static DrData toDrData(Object result) {
      if (result instanceof DrData) {
         return (DrData) result;
      }
      return result instanceof ManagedObjectReference
            ? new MoRefData((ManagedObjectReference) result) : null;
   }
}
