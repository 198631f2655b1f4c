/*
 * Asks a yes/no question through IOHelper and keeps asking until the answer is exactly one of the
 * two accepted strings, then turns that answer into a Boolean.
 */
package com.vmware.srm.client.impex.tool.io.request;

import static com.vmware.srm.client.impex.tool.io.request.RequestConstants.*;

import com.vmware.srm.client.impex.tool.io.IOHelper;

public class BooleanRequest extends Request<Boolean>
{
   private final IOHelper _ioHelper;
   private final String _question;

   public BooleanRequest(IOHelper ioHelper, String question)
   {
      super(false);
      _ioHelper = ioHelper;
      _question = question;
   }

   @Override
   public Boolean handle()
   {
      return collect();
   }

   protected Boolean collect()
   {
      String answer = _ioHelper.readln(String.format(BOOL_QUESTION, _question, BOOL_ANSWER_YES,
         BOOL_ANSWER_NO));
      // The comparison is exact and case-sensitive, so "Y", " y" or an empty line bring up the
      // retry prompt rather than picking a default.
      while (!(answer.equals(BOOL_ANSWER_YES) || answer.equals(BOOL_ANSWER_NO)))
      {
         answer = _ioHelper.readln(String.format(BOOL_WRONG_INPUT, BOOL_ANSWER_YES, BOOL_ANSWER_NO));
      }

      return answer.equals(BOOL_ANSWER_YES) ? Boolean.TRUE : Boolean.FALSE;
   }
}
