package com.vmware.srm.client.groups.sps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;

/**
 * This class encapsulates data about the storage profiles that are protected
 * by the Storage Policy Protection Group.
 */
public class StorageProfileInfo implements DrData
{
   /**
    * Shared zero-length source, so a null warning or error array from the server becomes an empty
    * string array instead of null.
    */
   private static final Exception[] EMPTY_ARRAY = new Exception[0];

   private String _name;

   /**
    * The warnings that were reported when the current storage profile of the virtual machine
    * was mapped as protected in the Storage Policy Protection Group (SPPG).
    */
   private String[] _warnings;

   /**
    * The errors that were reported when the current storage profile of the virtual machine
    * was mapped as protected in the Storage Policy Protection Group (SPPG).
    */
   private String[] _errors;

   /**
    * Leaves name, warnings and errors null until the setters fill them in.
    */
   public StorageProfileInfo()
   {
   }

   public StorageProfileInfo(StorageProfileProtectionGroup.StorageProfileInfo spInfo)
   {
      _name = spInfo.name;
      // Keeps only each fault's localized message, in server order; a null server array yields an
      // empty array, never null.
      _warnings = Arrays.stream(spInfo.warning == null ? EMPTY_ARRAY : spInfo.warning)
            .map(issue -> issue.getLocalizedMessage())
            .toArray(String[]::new);
      _errors = Arrays.stream(spInfo.error == null ? EMPTY_ARRAY : spInfo.error)
            .map(issue -> issue.getLocalizedMessage())
            .toArray(String[]::new);
   }

   public String getName()
   {
      return _name;
   }

   public void setName(String name)
   {
      _name = name;
   }

   /**
    * Returns the held array itself, so changes made by a caller show up in this object.
    */
   public String[] getWarnings()
   {
      return _warnings;
   }

   public void setWarnings(String[] warnings)
   {
      this._warnings = warnings;
   }

   public String[] getErrors()
   {
      return _errors;
   }

   public void setErrors(String[] errors)
   {
      this._errors = errors;
   }

   @Override
   public String toString()
   {
      return "StorageProfileInfo {" +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false) +
            "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_warnings = ", _warnings), false) +
            "," +
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_errors = ", _errors), false) +
            "\n}";
   }
}
