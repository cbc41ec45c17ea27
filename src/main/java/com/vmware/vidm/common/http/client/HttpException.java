/*
 * Unchecked wrapper that carries another throwable as its cause.
 */
package com.vmware.vidm.common.http.client;

public class HttpException extends RuntimeException {

   private static final long serialVersionUID = 2311757798230127775L;
   
   public HttpException(Throwable e) {
      super(e);
   }
}
