/*
 * Signals that a fetched user is inactive; thrown by the fetcher.
 */
package com.vmware.vidm.auth.common.user;

public class UserDisabledException extends AbstractUserFetchException {
}
