package com.vmware.srm.client.sites.impex.exporter;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A promise writing an input stream to a servlet output stream.
 * The promise is resolved when the whole input stream has been written
 * and rejected if an error is raised.
 *
 * Class is using BufferedInputStream in order to avoid too many reads.
 */
public class ImpexWriteListenerPromise extends PromiseImpl<Void> implements WriteListener {

   /**
    * 8 * 1024 * 1024 = 8,388,608 bytes. This size is used for the input buffer and for the array
    * allocated on every onWritePossible call.
    */
   private final static int BUFFER_SIZE = 8 * 1024 * 1024;

   private final InputStream _inputStream;
   private final ServletOutputStream _output;

   private static InputStream wrap(final InputStream is) {
      if(is instanceof BufferedInputStream) {
         return is;
      } else {
         return new BufferedInputStream(is, BUFFER_SIZE);
      }
   }

   public ImpexWriteListenerPromise(final InputStream inputStream, final ServletOutputStream output) {
      // Buffer the input stream to reduce the number of reads.
      _inputStream = wrap(inputStream);
      _output = output;
   }

   @Override
   public void onWritePossible() throws IOException  {
      final byte[] buffer = new byte[BUFFER_SIZE];
      // Writing stops once the output is not ready. Under the non-blocking servlet contract, the
      // container calls this method again when writing becomes possible.
      while (_output.isReady()) {
         final int toWrite = _inputStream.read(buffer, 0, buffer.length);
         // A negative count means end of input. Output is flushed before the promise resolves.
         if (toWrite < 0) {
            _output.flush();
            // This is the end of the stream.
            setResult(null);
            return;
         }
         _output.write(buffer, 0, toWrite);
      }
   }

   @Override
   public void onError(final Throwable t) {
       // An error reported by the container rejects the promise, and that triggers the
       // controller's input-stream close.
       setError(Exceptions.wrap(t));
   }

}
