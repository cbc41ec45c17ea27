/*
 * Unchecked marker exception with no message or cause.
 */
package com.vmware.vidm.usergroup.exceptions;

public class OrgIntelligenceInstanceMissingException extends RuntimeException {}
