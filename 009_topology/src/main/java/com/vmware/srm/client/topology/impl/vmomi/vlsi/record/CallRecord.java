/*
 * Holds one recorded invocation of a managed-object method (target reference, arguments, outcome
 * and invocation time) and moves it to and from a per-request directory. serializeToFile writes a
 * "method-data" properties file, one file for the target, one per argument, and then either a
 * response file or a fault file. deserializeFromFile reads the same layout back and uses which of
 * those files exists to tell success from failure. Equality and hashing look only at method,
 * target and arguments, so a record built from a live call can serve as a lookup key.
 * completeFuture then replays the stored outcome into the caller's future.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi.record;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.util.EqualityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

public class CallRecord
{
   private final Method _method;
   private final ManagedObjectReference _thisRef;
   private final Object[] _args;
   /**
    * Only meaningful when _fault is null; completeFuture never reads it otherwise.
    */
   private final Object _response;
   /**
    * A non-null fault marks the call as failed and takes precedence over _response everywhere it
    * is read.
    */
   private final Exception _fault;
   private final Date _instant;

   /**
    * Needed both to serialize the VMODL values and by equals, which compares arguments through
    * EqualityUtil in this context.
    */
   private final VmodlContext _context;

   public static void serializeToFile(CallRecord record, File requestDir, VmodlVersion version)
   {
      // Only the last path level is created and the result is ignored; if the directory is
      // missing, the CREATE_NEW write below fails and surfaces as a RuntimeException.
      requestDir.mkdir();
      { // Create the dumping file stream.
         final Properties methodData = new Properties();
         methodData.setProperty("vmomi-class", record._method.getDeclaringClass().getName());
         // Method.toString yields the full signature with parameter types, so overloads stay
         // distinct; deserializeFromFile matches on this exact string.
         methodData.setProperty("vmomi-method", record._method.toString());
         // Epoch milliseconds; read back as the record's instant, which orders replay of identical
         // calls.
         methodData.setProperty("invocation-time", Long.toString(record._instant.getTime()));
         // CREATE_NEW makes the write fail if method-data already exists, so an existing request
         // directory is never overwritten.
         try (OutputStream os = new BufferedOutputStream(
               Files.newOutputStream(new File(requestDir, "method-data").toPath(),
                     StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW)))
         {
            methodData.store(os, null);
         }
         catch(IOException e)
         {
            throw new RuntimeException(e);
         }
      }

      try
      {
         VmomiRecordUtils.serializeVmomiObjectToFile(
               record._thisRef, new File(requestDir, "this"), record._context, version);
         // Arguments are written by position as arg-0, arg-1 and so on; the numeric suffix is what
         // restores their order when reading.
         for (int i = 0; i < record._args.length; i++)
         {
            final File argFile = new File(requestDir, "arg-" + i);
            VmomiRecordUtils.serializeVmomiObjectToFile(
                  record._args[i], argFile, record._context, version);
         }
      }
      catch (IOException | XMLStreamException e)
      {
         throw new RuntimeException(e);
      }

      // Exactly one of the response, vmomi-fault or java-fault files is written, and the reader
      // relies on that to pick the outcome.
      if (null != record._fault)
      {
         // the java exception is not a subtype of the vmomi exceptions
         // so check if the java exception is an instance of one of vmomi exceptions
         if (record._fault instanceof MethodFault || record._fault instanceof RuntimeFault)
         {
            try
            {
               VmomiRecordUtils.serializeVmomiObjectToFile(
                  record._fault, new File(requestDir, "vmomi-fault"), record._context, version);
            }
            catch (IOException | XMLStreamException e)
            {
               throw new RuntimeException(e);
            }
         }
         else
         {
            try
            {
               VmomiRecordUtils
                  .serializeJavaObjectToFile(record._fault, new File(requestDir, "java-fault"));
            }
            catch (IOException e)
            {
               throw new RuntimeException(e);
            }
         }
      }
      else
      {
         // Written only when there was no fault; its presence alone marks a successful call when
         // reading.
         final File responseFile = new File(requestDir, "response");
         try
         {
            VmomiRecordUtils.serializeVmomiObjectToFile(
               record._response, responseFile, record._context, version);
         }
         catch (IOException | XMLStreamException e)
         {
            throw new RuntimeException(e);
         }
      }
   }

   public static CallRecord deserializeFromFile(File requestDir, VmodlContext context,
         VmodlVersion version)
   {
      final Properties methodData = new Properties();

      { // load the method data
         final File methodFile = new File(requestDir, "method-data");
         try (InputStream is = new BufferedInputStream(Files.newInputStream(methodFile.toPath())))
         {
            methodData.load(is);
         }
         catch (IOException e)
         {
            throw new RuntimeException(e);
         }
      }

      final Class<?> moClass;
      try
      {
         // The recorded declaring class is loaded by name, so it must be on the current classpath.
         moClass = Class.forName(methodData.getProperty("vmomi-class"));
      }
      catch (ClassNotFoundException e)
      {
         throw new RuntimeException(e);
      }

      Method method = null;
      final String methodName = methodData.getProperty("vmomi-method");
      // Only methods declared on that class are searched, which matches how the writer took the
      // class from getDeclaringClass.
      for (Method m : moClass.getDeclaredMethods())
      {
         if (methodName.equals(m.toString()))
         {
            method = m;
            break;
         }
      }

      if (null == method)
      {
         throw new RuntimeException(
               "Method '" + methodName + "' in class '" + moClass + "' not found");
      }

      final long instant = Long.parseLong(methodData.getProperty("invocation-time"));

      final ManagedObjectReference thisRef;
      try
      {
         thisRef = (ManagedObjectReference) VmomiRecordUtils.deserializeVmomiObjectFromFile(
               new File(requestDir, "this"), context, version);
      }
      catch (IOException | XMLStreamException | ClassNotFoundException e)
      {
         throw new RuntimeException(e);
      }

      // Directory listing order is not guaranteed, so arguments are first keyed by their file
      // index and placed afterwards; arg-1 read before arg-0 still ends up in args[1].
      final Map<Integer, Object> argsMap = new HashMap<>();
      // deserialize vmomi method arguments
      try (DirectoryStream<Path> filesStream =
            Files.newDirectoryStream(requestDir.toPath(), "arg-*"))
      {
         for (Path argPath : filesStream)
         {
            File argFile = argPath.toFile();
            String index = argFile.getName().substring("arg-".length());
            Object arg = VmomiRecordUtils
               .deserializeVmomiObjectFromFile(argFile, context, version);
            argsMap.put(Integer.parseInt(index), arg);
         }
      }
      catch (IOException | XMLStreamException | ClassNotFoundException e)
      {
         throw new RuntimeException(e);
      }

      // create a normal array for vmomi method arguments
      final Object[] args = new Object[argsMap.size()];
      // The array size is the number of arg files, so the indices must run from 0 to n-1 without
      // gaps; a higher index would fall outside the array and throw.
      for (Map.Entry<Integer, Object> e : argsMap.entrySet())
      {
         args[e.getKey()] = e.getValue();
      }

      final Exception fault;
      final Object response;

      // deserialize the vmomi method return value if there was no exception on
      // the other side of test recording
      final File responseFile = new File(requestDir, "response");
      // A response file means success; otherwise the fault is read, preferring vmomi-fault over
      // java-fault.
      if (responseFile.exists())
      {
         fault = null;
         try
         {
            response = VmomiRecordUtils.deserializeVmomiObjectFromFile(
                  responseFile, context, version);
         }
         catch (IOException | XMLStreamException | ClassNotFoundException e)
         {
            throw new RuntimeException(e);
         }
      }
      else
      {
         response = null;
         final File vmomiFaultFile = new File(requestDir, "vmomi-fault");
         if (vmomiFaultFile.exists())
         {
            try
            {
               fault = (Exception) VmomiRecordUtils.deserializeVmomiObjectFromFile(vmomiFaultFile,
                     context, version);
            }
            catch (IOException | XMLStreamException | ClassNotFoundException e)
            {
               throw new RuntimeException(e);
            }
         }
         else
         {
            try
            {
               fault = (Exception) VmomiRecordUtils
                  .deserializeJavaObjectFromFile(new File(requestDir, "java-fault"));
            }
            catch (IOException | ClassNotFoundException e)
            {
               throw new RuntimeException(e);
            }
         }
      }

      return new CallRecord(method, thisRef, args, response, fault, new Date(instant),
            context);
   }

   /**
    * Also used to build lookup keys, which pass null for response, fault and instant because
    * equals and hashCode ignore those fields.
    */
   CallRecord(Method method, ManagedObjectReference thisRef, Object[] args, Object response,
         Exception fault, Date instant, VmodlContext context)
   {
      _method = method;
      _thisRef = thisRef;
      _args = args;
      _response = response;
      _fault = fault;
      _instant = instant;
      _context = context;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }

      if (o == null || getClass() != o.getClass())
      {
         return false;
      }

      // Response, fault, instant and context are left out of the comparison, so a key holding only
      // the call inputs matches a stored record.
      final CallRecord that = (CallRecord) o;

      if (!_method.equals(that._method))
      {
         return false;
      }

      // Target references must match exactly; the recorder fills in a missing server GUID so that
      // recorded refs compare equal to replayed ones.
      if (!_thisRef.equals(that._thisRef))
      {
         return false;
      }

      if (_args.length != that._args.length)
      {
         return false;
      }

      boolean areEqual = true;
      // Stops at the first unequal argument pair, comparing with this record's context.
      for (int i = 0; areEqual && i < _args.length; i++)
      {
         areEqual = EqualityUtil.areEqual(_args[i], that._args[i], _context);
      }
      return areEqual;
   }

   @Override
   public int hashCode()
   {
      // Arguments are not hashed; records that differ only in arguments share a bucket and are
      // told apart by equals, which keeps hash and equality consistent.
      return Objects.hash(_method, _thisRef);
   }

   @Override
   public String toString()
   {
      return "CallRecord{" +
            "_method=" + _method +
            ", _thisRef=" + _thisRef +
            ", _args=" + Arrays.toString(_args) +
            ", _response=" + _response +
            ", _fault=" + _fault +
            ", _instant=" + _instant +
            ", _context=" + _context +
            '}';
   }

   /**
    * Delivers the recorded outcome: the fault if one was recorded, otherwise the response, which
    * may be null.
    */
   public void completeFuture(Future future)
   {
      if (null == _fault)
      {
         future.set(_response);
      }
      else
      {
         future.setException(_fault);
      }
   }

   /**
    * Serves as the queue ordering key in VmomiRecordLookup; lookup keys have a null instant and
    * would throw here, but they are never queued.
    */
   public long getInstant()
   {
      return _instant.getTime();
   }
}
