/*
 * The HTTP verbs a Request can be set to before it runs.
 */
package com.vmware.vidm.common.http.client;

public enum HttpMethod {
   GET,
   POST,
   PUT,
   DELETE,
   PATCH,
   OPTIONS;
}
