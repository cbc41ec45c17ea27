/*
 * Unchecked exception with no fields, message or cause; its type alone carries the meaning.
 */
package com.vmware.vidm.federation.login;

public class LoginDisabledException extends RuntimeException {
}
