/*
 * Stand-in for the vmomi client library: the wire form of one call of the stand-in protocol. The
 * client POSTs a Java-serialized Invocation and the stand-in server answers a serialized Response.
 */
package com.vmware.vim.vmomi.client.http.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public final class Invocation implements Serializable {

   private static final long serialVersionUID = 1L;

   public final ManagedObjectReference target;
   public final String method;
   /** Class names of the parameters, without the trailing Future of an asynchronous call. */
   public final String[] parameterTypes;
   public final Object[] args;
   public final String sessionId;
   /** The SSO token the call is signed with (its XML), or null. */
   public final String token;
   /** The serializable entries of the stub's request context. */
   public final Map<String, Object> context;

   public Invocation(ManagedObjectReference target, String method, String[] parameterTypes, Object[] args,
         String sessionId, String token, Map<String, Object> context) {
      this.target = target;
      this.method = method;
      this.parameterTypes = parameterTypes;
      this.args = args;
      this.sessionId = sessionId;
      this.token = token;
      this.context = context;
   }

   /** The answer to an invocation: its result or fault, and a session id when the call started one. */
   public static final class Response implements Serializable {

      private static final long serialVersionUID = 1L;

      public final Object result;
      public final Throwable fault;
      public final String sessionId;

      public Response(Object result, Throwable fault, String sessionId) {
         this.result = result;
         this.fault = fault;
         this.sessionId = sessionId;
      }
   }

   public static byte[] write(Object value) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes) {
         {
            enableReplaceObject(true);
         }

         /** Arrays of reference subclasses travel as plain reference arrays, as their elements do. */
         @Override
         protected Object replaceObject(Object obj) {
            return obj instanceof ManagedObjectReference[] && obj.getClass() != ManagedObjectReference[].class
                  ? Arrays.copyOf((Object[]) obj, ((Object[]) obj).length, ManagedObjectReference[].class) : obj;
         }
      }) {
         out.writeObject(value);
      }
      return bytes.toByteArray();
   }

   /** Reads a value, resolving classes through the given loader first. */
   public static Object read(InputStream in, ClassLoader loader) throws IOException, ClassNotFoundException {
      try (ObjectInputStream objects = new ObjectInputStream(in) {
         @Override
         protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
               return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
               return super.resolveClass(desc);
            }
         }
      }) {
         return objects.readObject();
      }
   }

   public static Object read(byte[] bytes, ClassLoader loader) throws IOException, ClassNotFoundException {
      return read(new ByteArrayInputStream(bytes), loader);
   }
}
