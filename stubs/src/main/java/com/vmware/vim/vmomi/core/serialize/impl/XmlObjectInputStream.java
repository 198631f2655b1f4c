/* Stand-in for the vmomi core library: reads a value written by XmlObjectOutputStream. */
package com.vmware.vim.vmomi.core.serialize.impl;

import java.io.IOException;
import java.io.InputStream;

import com.vmware.vim.vmomi.client.http.impl.Invocation;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;

public class XmlObjectInputStream {

   private final InputStream _in;
   private final Unmarshaller _unmarshaller;

   public XmlObjectInputStream(InputStream in, Unmarshaller unmarshaller) {
      _in = in;
      _unmarshaller = unmarshaller;
   }

   public Object readObject() throws IOException, ClassNotFoundException {
      return Invocation.read(_in, _unmarshaller.getClassLoader());
   }
}
