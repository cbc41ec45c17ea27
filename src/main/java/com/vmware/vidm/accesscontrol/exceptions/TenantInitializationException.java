/*
 * Unchecked exception that adds no message, cause or fields of its own.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class TenantInitializationException extends RuntimeException {

}
