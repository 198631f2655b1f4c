/* Stand-in for the vmodl bindings: the history of the plan runs and their reports. Public fields: callers use them. */
package com.vmware.vim.binding.dr.recovery;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface RecoveryHistoryManager extends ManagedObject {

   void retrieveRecoveryResult(Long historyKey, Long runKey, int count, Future<RecoveryResult[]> result);

   void retrieveHistoryWindowCount(Calendar start, Calendar end, Future<Integer> result);

   void retrieveHistoryWindow(Calendar start, Calendar end, int offset, int count, Long historyKey,
         Future<ManagedObjectReference> result);

   void GetRecoveryRunReport(Calendar start, Calendar end, Long historyKey, Future<ManagedObjectReference> result);

   void GetResultXslt(Future<String> result);

   void countDetailedRecoveryResults(long runKey, Future<Integer> result);

   void getDetailedRecoveryResult(long runKey, int offset, int count, Future<ManagedObjectReference> result);

   public static class DetailedRecoveryResult extends DataObjectImpl {

      public String[] xmlData;

      public DetailedRecoveryResult() {
      }

      public String[] getXmlData() {
         return xmlData;
      }

      public void setXmlData(String[] xmlData) {
         this.xmlData = xmlData;
      }
   }
}
