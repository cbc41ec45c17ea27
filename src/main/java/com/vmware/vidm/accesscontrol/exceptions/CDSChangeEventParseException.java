package com.vmware.vidm.accesscontrol.exceptions;

/**
 * Thrown when a CDS change event cannot be parsed.
 *
 */
public class CDSChangeEventParseException extends RuntimeException {

}
