/*
 * Stores objects in files and reads them back, in one of two formats: VMOMI XML produced by a
 * marshaller that the given VmodlContext creates for a version, or plain Java serialization. A
 * null VMOMI object is written as a zero-length file, and reading a zero-length file yields null,
 * so the two VMOMI methods are meant to be used as a pair. Every write creates a new file and
 * fails if the path already exists. The string constants give the names of record files and keys.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi.record;

import com.vmware.vim.vmomi.client.common.impl.ManagedObjectFactoryImpl;
import com.vmware.vim.vmomi.core.serialize.impl.XmlObjectInputStream;
import com.vmware.vim.vmomi.core.serialize.impl.XmlObjectOutputStream;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.Validate;

//Todo move serialization/deserialization methods in some common class
public class VmomiRecordUtils {
   public static final String METHOD_DATA_FILE = "method-data";
   public static final String CLASS_KEY = "vmomi-class";
   public static final String METHOD_KEY = "vmomi-method";
   public static final String TIME_KEY = "invocation-time";
   public static final String THIS_FILE = "this";
   public static final String ARG_FILE_PREFIX = "arg-";
   public static final String VMOMI_FAULT_FILE = "vmomi-fault";
   public static final String JAVA_FAULT_FILE = "java-fault";
   public static final String RESPONSE_FILE = "response";

   public static void serializeVmomiObjectToFile(Object obj, File file, VmodlContext context,
      VmodlVersion version) throws IOException, XMLStreamException {

      Validate.notNull(file, "file");
      Validate.notNull(context, "context");
      // Null is stored as an empty file rather than as marshalled XML;
      // deserializeVmomiObjectFromFile treats length 0 as null, so the round trip returns null.
      if (obj == null) {
         createEmptyFile(file);
         return;
      }
      Marshaller m = context.createMarshaller(version);
      // CREATE_NEW makes the open fail with FileAlreadyExistsException when the file exists, so a
      // record file is never overwritten.
      try (OutputStream os = new BufferedOutputStream(
               Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
         // The nested try closes the XML stream first, so its output is flushed into the buffered
         // stream before that stream closes.
         try (XmlObjectOutputStream oos = new XmlObjectOutputStream(os, m)) {
            oos.writeObject(obj);
         }
      }
   }

   public static Object deserializeVmomiObjectFromFile(File file, VmodlContext context, VmodlVersion version)
         throws IOException, XMLStreamException, ClassNotFoundException {

      Validate.notNull(file, "file");
      Validate.notNull(context, "context");
      // The whole file is read into memory, which is what lets an empty file be detected before
      // any unmarshalling starts.
      byte[] content = Files.readAllBytes(file.toPath());
      if (content.length == 0) {
         return null;
      }
      // A response unmarshaller is used, with a managed object factory built from two null
      // arguments.
      Unmarshaller u = context.createResponseUnmarshaller(version,
         new ManagedObjectFactoryImpl(null, null));
      ByteArrayInputStream is = new ByteArrayInputStream(content);
      XmlObjectInputStream ois = new XmlObjectInputStream(is, u);
      return ois.readObject();
   }

   /**
    * Unlike the VMOMI writer, a null obj is not special-cased: ObjectOutputStream writes a
    * serialized null, and deserializeJavaObjectFromFile returns null for it.
    */
   public static void serializeJavaObjectToFile(Object obj, File file) throws IOException {
      Validate.notNull(file, "file");
      try (OutputStream os = new BufferedOutputStream(
               Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
         try (ObjectOutput oo = new ObjectOutputStream(os)) {
            oo.writeObject(obj);
         }
      }
   }

   public static Object deserializeJavaObjectFromFile(File objFile) throws IOException, ClassNotFoundException {
      Validate.notNull(objFile, "file");
      try (InputStream is = new BufferedInputStream(Files.newInputStream(objFile.toPath()))) {
         try (ObjectInputStream oi = new ObjectInputStream(is)) {
            return oi.readObject();
         }
      }
   }

   private static void createEmptyFile(File file) throws IOException {
      // Files.createFile also fails if the file exists, matching the CREATE_NEW rule of the
      // writers.
      Files.createFile(file.toPath());
   }
}
