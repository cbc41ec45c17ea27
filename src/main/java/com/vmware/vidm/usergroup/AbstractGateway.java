/*
 * Gives gateway subclasses one helper for failed asynchronous calls. It logs the failure, and it
 * adds the HTTP status and response body when the exception returned by ExceptionUtils.cleanseTop
 * is an HttpServerException that carries a response.
 */
package com.vmware.vidm.usergroup;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.exception.HttpServerException;

import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGateway {

   private static Logger log = LoggerFactory.getLogger(AbstractGateway.class);
   /**
    * Never returns: both paths throw a CompletionException around the original t, not the cleansed
    * one, so the generic T only lets the call sit inside a value-returning lambda.
    */
   protected <T> T logAndRethrowException(Throwable t) {
      // for HttpServerException, log the status and the response body before rethrowing
      Throwable cleansedException = ExceptionUtils.cleanseTop(t);
      if (cleansedException instanceof HttpServerException) {
         Response response = ((HttpServerException) cleansedException).getResponse();

         if (response != null) {
            String responseBodyWithErrors = response.deserialize(String.class);
            log.error("Request failed with statusCode: {}, response body: {}", response.getStatus(), responseBodyWithErrors, cleansedException);
            throw new CompletionException(t);
         }
      }

      log.error("Unexpected error: ", cleansedException);

      throw new CompletionException(t);
   }
}
