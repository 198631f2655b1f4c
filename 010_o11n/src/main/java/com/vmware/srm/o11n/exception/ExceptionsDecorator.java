package com.vmware.srm.o11n.exception;

import com.vmware.vim.binding.drextapi.fault.ReplicationProviderFault;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionsDecorator {

   /**
    * Wraps without logging, unlike the message overloads.
    */
   public static RuntimeException getRuntimeException(Throwable e){
      return new SrmException(e);
   }

   /**
    * message is a String.format pattern filled from args, so a literal '%' must be written as
    * "%%". This logs at error level and returns the exception; the caller must throw it.
    */
   public static RuntimeException getRuntimeException(Throwable e, String message, Object... args) {
      String errorMessage = String.format(message, args);
      Logger logger = LoggerFactory.getLogger(SrmException.class);
      logger.error(errorMessage, e);
      return new SrmException(errorMessage, e);
   }

   public static RuntimeException getRuntimeException(String message, Object... args) {
      String errorMessage = String.format(message, args);
      Logger logger = LoggerFactory.getLogger(SrmException.class);
      logger.error(errorMessage);
      return new SrmException(errorMessage);
   }

   /**
    * Null entries are skipped and each kept message ends with "\n". An empty collection yields an
    * empty message.
    */
   public static RuntimeException getRuntimeException(Collection<String> messages) {
      StringBuilder strBuilder = new StringBuilder();
      for (String message : messages) {
         if (message == null) {
            continue;
         }
         strBuilder.append(message + "\n");
      }
      return getRuntimeException("%s", strBuilder.toString());
   }

   public static RuntimeException getRuntimeExceptionFromMethodFault(Exception error) {
      return getRuntimeException(extractExceptionMessage(error));
   }

   /**
    * Collects the messages of every failed task and throws once. Example: two failed tasks with
    * one message each give one exception with two lines. Returns normally when no task has an
    * error.
    */
   public static void throwRuntimeExceptionIfNeeded(TaskInfo... taskInfo) {
      List<String> errors = new ArrayList<String>();
      for (TaskInfo info : taskInfo) {
         Exception error = info.error;
         if (error != null) {
            errors.addAll(extractExceptionMessage(error));
         }
      }

      if (!errors.isEmpty()) {
         throw getRuntimeException(errors);
      }
   }

   /**
    * Tries three sources in order: the fault's message chain, then the fault's own message, then
    * the outer error's message. A ReplicationProviderFault with an inner fault is read through
    * that fault; any other MethodFault is read itself. The list may hold a null message, which the
    * Collection overload skips.
    */
   private static List<String> extractExceptionMessage(Exception error) {
      List<String> errors = new ArrayList<String>();
      if (error instanceof MethodFault) {
         MethodFault runtimeFault = (MethodFault) error;
         if (error instanceof ReplicationProviderFault && ((ReplicationProviderFault) error).getFault() != null) {
            runtimeFault = ((ReplicationProviderFault) error).getFault();
         }

         // Return a chain of messages, which is stored in the fault's faultMessage.
         if (runtimeFault.getFaultMessage() != null && runtimeFault.getFaultMessage().length > 0) {
            LocalizableMessage[] messages = runtimeFault.getFaultMessage();
            for (LocalizableMessage message : messages) {
               if (message != null) {
                  errors.add(message.getMessage());
               }
            }
            // return only the top level error message.
         } else if (runtimeFault.getMessage() != null) {
            errors.add(runtimeFault.getMessage());
         } else {
            errors.add(error.getMessage());
         }
      } else {
         errors.add(error.getMessage());
      }
      return errors;
   }
}
