package com.vmware.vidm.common.vertx.binders.impl;

/**
 * A specialized exception to mark the case when a handler does not end the response
 */
public class ResponseNotEndedException extends RuntimeException {
   /**
    * HandlerBinder raises this when a handler's future completes normally but the response was
    * neither ended nor failed.
    */
   public ResponseNotEndedException(String requestPath){
      super("Did not end response on request path: " + requestPath);
   }
}
