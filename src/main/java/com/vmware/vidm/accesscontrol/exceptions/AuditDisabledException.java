package com.vmware.vidm.accesscontrol.exceptions;

/**
 * Thrown if audit events are to be published but the backend is disabled.
 * */
public class AuditDisabledException extends RuntimeException {
}
