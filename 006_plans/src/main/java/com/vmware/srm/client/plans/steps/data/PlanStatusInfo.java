/*
 * Extends BasePlanStatusInfo with a running flag, a progress value and an array of prompt records.
 * equals and hashCode compare those records field by field through static helpers instead of
 * calling PromptRecord or Prompt equality. equalsPromptRecords walks the arrays, calls
 * equalsPromptRecord for each pair, and that in turn calls equalsPrompt. hashPromptRecords hashes
 * the same fields so that the equals and hashCode contract holds.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.plans.data.BasePlanStatusInfo;
import com.vmware.vim.binding.dr.recovery.Prompt;
import com.vmware.vim.binding.dr.recovery.RecoveryTask;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Objects;

public class PlanStatusInfo extends BasePlanStatusInfo {

   private boolean _planRunning;

   private int _progress;

   /**
    * Compared in order and element by element, so [a, b] and [b, a] are unequal even when they
    * hold the same records.
    */
   private RecoveryTask.PromptRecord[] _userPrompts;

   private static boolean equalsPromptRecords(RecoveryTask.PromptRecord[] thiz,
         RecoveryTask.PromptRecord[] that) {
      // This reference check also covers the case where both arrays are null, which counts as
      // equal. A null array never equals a non-null one, even an empty one.
      if (thiz == that) {
         return true;
      }
      if (thiz == null || that == null) {
         return false;
      }
      if (thiz.length != that.length) {
         return false;
      }
      for (int i = 0; i < thiz.length; ++i) {
         if (!equalsPromptRecord(thiz[i], that[i])) {
            return false;
         }
      }
      return true;
   }

   private static boolean equalsPromptRecord(RecoveryTask.PromptRecord thiz,
         RecoveryTask.PromptRecord that) {
      // Only key, raisedTime and prompt are compared, so other PromptRecord fields can differ
      // without breaking equality. Two null records are equal, and a null record never equals a
      // non-null one.
      return thiz == that || thiz != null && that != null
            && Objects.equals(thiz.key, that.key)
            && Objects.equals(thiz.raisedTime, that.raisedTime)
            && equalsPrompt(thiz.prompt, that.prompt);
   }

   private static boolean equalsPrompt(Prompt thiz, Prompt that) {
      // Only uuid, description and promptText are compared, and each field is null-safe through
      // Objects.equals.
      return thiz == that || thiz != null && that != null
            && Objects.equals(thiz.uuid, that.uuid)
            && Objects.equals(thiz.description, that.description)
            && Objects.equals(thiz.promptText, that.promptText);
   }

   /**
    * Hashes only the record and prompt fields that equalsPromptRecords compares.
    */
   private static int hashPromptRecords(RecoveryTask.PromptRecord[] records) {
      if (records == null) {
         return 0;
      }
      // Uses the same seed and multiplier as Arrays.hashCode, so an empty array hashes to 1, not
      // the 0 used for null. An array holding one null element hashes to 31 * 1 + 0 = 31.
      int result = 1;
      for (RecoveryTask.PromptRecord r : records) {
         int h = 0;
         if (r != null) {
            // A null prompt contributes the constant 0 in its slot, matching equalsPrompt's rule
            // that two null prompts are equal.
            h = Objects.hash(r.key, r.raisedTime, r.prompt == null ? 0
                  : Objects.hash(r.prompt.uuid, r.prompt.description,
                        r.prompt.promptText));
         }
         result = 31 * result + h;
      }
      return result;
   }

   public boolean isPlanRunning() {
      return _planRunning;
   }

   public void setPlanRunning(boolean isPlanRunning) {
      this._planRunning = isPlanRunning;
   }

   public int getProgress() {
      return _progress;
   }

   public void setProgress(int progress) {
      this._progress = progress;
   }

   public RecoveryTask.PromptRecord[] getUserPrompts() {
      return _userPrompts;
   }

   public void setUserPrompts(RecoveryTask.PromptRecord[] userPrompts) {
      this._userPrompts = userPrompts;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      } else {
         PlanStatusInfo that = (PlanStatusInfo) obj;
         // super.equals is called first, so equality also depends on whatever fields
         // BasePlanStatusInfo compares.
         return super.equals(that)
               && _planRunning == that._planRunning
               && _progress == that._progress
               && equalsPromptRecords(_userPrompts, that._userPrompts);
      }
   }

   @Override
   public int hashCode() {
      // hashPromptRecords gives 0 for a null array.
      int result = Objects.hash(super.hashCode(), _planRunning, _progress);
      // The array is hashed separately because Objects.hash would use the array's identity hash.
      // That would give equal instances with distinct arrays different hash codes.
      result =
         31 * result
            + hashPromptRecords(_userPrompts);
      return result;
   }

   @Override
   public String toString() {
      return "PlanStatusInfo {"
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_planRunning = ",
                     _planRunning),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_progress = ",
                     _progress),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_userPrompts = ",
                     _userPrompts),
               false)
            + StringUtil.indent("\nsuper = " + super.toString(), false)
            + "\n"
            + "}";
   }

}
