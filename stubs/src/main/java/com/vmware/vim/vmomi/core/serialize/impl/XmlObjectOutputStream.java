/* Stand-in for the vmomi core library: writes a vmodl value to a stream (Java serialization in this stand-in). */
package com.vmware.vim.vmomi.core.serialize.impl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import com.vmware.vim.vmomi.core.soap.Marshaller;

public class XmlObjectOutputStream implements AutoCloseable {

   private final ObjectOutputStream _out;

   public XmlObjectOutputStream(OutputStream out, Marshaller marshaller) throws IOException {
      _out = new ObjectOutputStream(out);
   }

   public void writeObject(Object value) throws IOException {
      _out.writeObject(value);
   }

   @Override
   public void close() throws IOException {
      _out.close();
   }
}
