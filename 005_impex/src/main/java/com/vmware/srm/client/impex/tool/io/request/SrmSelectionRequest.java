/*
 * Lets the user pick a local SRM server from the discovered pairs and returns its local GUID. With
 * no pairs it reports that and returns null. With one pair it selects it without asking. Otherwise
 * it prints a numbered list and reads until a valid index is entered. A pair's line also shows
 * both GUIDs when its names alone would not tell it apart.
 */
package com.vmware.srm.client.impex.tool.io.request;

import static com.vmware.srm.client.impex.tool.io.request.RequestConstants.*;

import com.vmware.srm.client.impex.tool.io.IOHelper;
import com.vmware.srm.client.impex.tool.io.data.SrmPairInfo;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class SrmSelectionRequest extends Request<String>
{
   private final IOHelper _ioHelper;
   private final ArrayList<SrmPairInfo> _srmPairInfos;

   public SrmSelectionRequest(IOHelper ioHelper,
      ArrayList<SrmPairInfo> srmPairInfos)
   {
      super(false);
      _ioHelper = ioHelper;
      _srmPairInfos = srmPairInfos;
   }

   @Override
   public String handle()
   {
      return collect();
   }

   /**
    * Handles the different cases of SRM vSphere pair deployment.
    * 
    * @return The selected Local SRM GUID
    */
   private String collect()
   {
      switch (_srmPairInfos.size())
      {
      case 0:
         _ioHelper.writeln(SRM_NO_SERVERS);
         // Null here means no server was available to select.
         return null;

      case 1:
         SrmPairInfo selectedSrm = _srmPairInfos.get(0);
         _ioHelper.writeln(String.format(SRM_ONE_SERVER,
            selectedSrm.getLocalName(), selectedSrm.getLocalGuid()));

         return selectedSrm.getLocalGuid();

      default:
         _ioHelper.writeln(SRM_MULTIPLE);
         for (int i = 0; i < _srmPairInfos.size(); i++)
         {
            SrmPairInfo pairInfo = _srmPairInfos.get(i);

            // The detailed form is chosen when a pair's local and remote names match, or when
            // another pair has the same local and remote names. For example, two pairs both named
            // "A" -> "B" with different GUIDs are both printed with their GUIDs.
            boolean isLocalSrmNameEqualToRemote =
               pairInfo.getLocalName().equals(pairInfo.getRemoteName());
            boolean isLocalPairNamingEqualToRemote =
               isLocalPairNamingEqualToRemote(pairInfo);

            if (isLocalSrmNameEqualToRemote || isLocalPairNamingEqualToRemote)
            {
               _ioHelper.writeln(String.format(SELECTION_DETAILED, i,
                  pairInfo.getLocalName(), pairInfo.getLocalGuid(),
                  pairInfo.getRemoteName(), pairInfo.getRemoteGuid()));
            }
            else
            {
               _ioHelper.writeln(String.format(SELECTION, i,
                  pairInfo.getLocalName(), pairInfo.getRemoteName()));
            }
         }

         while (true)
         {
            // No prompt comes before the first read, since the listing itself serves as the
            // prompt. PROMPT_SELECTION appears only after empty or non-numeric input.
            String input = _ioHelper.readln();
            // isNumeric accepts an empty string, which parseInt would reject
            if (StringUtils.isEmpty(input) || !StringUtils.isNumeric(input))
            {
               _ioHelper.writeln(PROMPT_SELECTION);
               continue;
            }

            int index;
            try
            {
               index = Integer.parseInt(input);
            }
            catch (NumberFormatException e)
            {
               // Too many digits for an int, so it is past the end as well
               index = -1;
            }
            // With three pairs only 0, 1 and 2 are accepted. "3", or an overflowing "99999999999"
            // mapped to -1, prints the range message ending in "[0:2]:".
            if (index >= 0 && index < _srmPairInfos.size())
            {
               return _srmPairInfos.get(index).getLocalGuid();
            }

            _ioHelper.writeln(
               String.format(SELECTION_BAD_INPUT, _srmPairInfos.size() - 1));
         }
      }
   }

   /**
    * Scans every pair, including pairInfo itself. That pair is excluded by comparing both GUIDs
    * rather than by position, and the method returns true on the first other pair with identical
    * local and remote names.
    */
   private boolean isLocalPairNamingEqualToRemote(SrmPairInfo pairInfo)
   {
      for (int i = 0; i < _srmPairInfos.size(); i++)
      {
         SrmPairInfo currentPair = _srmPairInfos.get(i);
         boolean isLocalPairNamingEqualToRemote =
            pairInfo.getLocalName().equals(currentPair.getLocalName())
               && pairInfo.getRemoteName().equals(currentPair.getRemoteName());
         boolean isSamePair =
            pairInfo.getLocalGuid().equals(currentPair.getLocalGuid())
               && pairInfo.getRemoteGuid().equals(currentPair.getRemoteGuid());

         if (isLocalPairNamingEqualToRemote && !isSamePair)
         {
            return true;
         }
      }

      return false;
   }
}
