package com.vmware.srm.client.infrastructure.http;

import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.http.BaseAsyncController.HttpProcessStage;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/** Common pipeline stages. */
public class AsyncControllerUtils {

   /** A stage that fails with the error, so the request answers it. */
   public static HttpProcessStage createErrorStage(Exception e) {
      return () -> Promises.<HttpProcessStage>reject(e).toStream();
   }

   /** A stage that sends the JSON body through the write listener registered on the response. */
   public static HttpProcessStage createSendStage(byte[] body, HttpServletResponse response,
         WriteListenerPromise wlp) {
      return () -> {
         response.setContentType("application/json");
         response.setCharacterEncoding("UTF-8");
         try {
            wlp.send(body);
         } catch (IOException e) {
            wlp.onError(e);
         }
         return wlp.toStream().flatMap(unused -> Streams.<HttpProcessStage>empty());
      };
   }
}
