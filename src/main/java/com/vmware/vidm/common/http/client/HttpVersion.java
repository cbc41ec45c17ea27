/*
 * The HTTP protocol versions that a Response can report.
 */
package com.vmware.vidm.common.http.client;

public enum HttpVersion {
   /**
    * HTTP/1.0
    */
   HTTP_1_0,
   /**
    * HTTP/1.1
    */
   HTTP_1_1,
   /**
    * HTTP/2
    */
   HTTP_2;
}
