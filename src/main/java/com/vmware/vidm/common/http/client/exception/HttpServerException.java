/*
 * Unchecked exception that carries the HTTP response behind a failed call, together with the
 * underlying cause. The factory creates either this class or one of its status subclasses.
 * toString renders the class name, the request method and URI, and the status.
 */
package com.vmware.vidm.common.http.client.exception;

import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;

public class HttpServerException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Transient, so serialization skips it and a deserialized copy holds null here.
     */
    private final transient Response response;
    
    public HttpServerException(Response response, Throwable cause) {
        super(cause);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
    
    @Override
    public String toString() {
        if (response == null) {
            Thread.dumpStack();
            if (this.getCause() != null) {
                this.getCause().printStackTrace();
            }
            return "response is null in HttpServerException.";
        }
        
        Request request = response.getRequest();
        // Produces text such as ScNotFoundException[Operation: GET -> /users/7][Status:404]; the
        // operation part is left out when the response has no request.
        StringBuilder responseBuilder = new StringBuilder(this.getClass().getSimpleName());
        if (request != null) {
            responseBuilder.append("[Operation: " + request.getHttpMethod() + " -> " + request.getUri() + "]");
        }
        responseBuilder.append("[Status:" + response.getStatus() + "]");
        
        return responseBuilder.toString();
    }
}
