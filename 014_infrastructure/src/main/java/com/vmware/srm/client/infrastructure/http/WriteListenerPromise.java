package com.vmware.srm.client.infrastructure.http;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Writes bytes to a non-blocking servlet output stream whenever it is ready. The promise resolves
 * once the bytes handed to {@link #send} are written and fails on a write error.
 */
public class WriteListenerPromise extends PromiseImpl<Void> implements WriteListener {

   private static final int CHUNK = 64 * 1024;

   private final ServletOutputStream _output;
   private byte[] _data;
   private int _offset;

   public WriteListenerPromise(ServletOutputStream output) {
      _output = output;
   }

   /** Starts writing the data; call once. */
   public synchronized void send(byte[] data) throws IOException {
      _data = data;
      onWritePossible();
   }

   @Override
   public synchronized void onWritePossible() throws IOException {
      // Before send there is nothing to write; a false isReady() makes the container call again.
      while (_data != null && _output.isReady()) {
         if (_offset == _data.length) {
            _data = null;
            _output.flush();
            setResult(null);
            return;
         }
         int length = Math.min(CHUNK, _data.length - _offset);
         _output.write(_data, _offset, length);
         _offset += length;
      }
   }

   @Override
   public void onError(Throwable t) {
      setError(Exceptions.wrap(t));
   }
}
