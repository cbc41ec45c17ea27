/*
 * Unchecked exception thrown when a tenant's cached rule sets lack the requested ID.
 */
package com.vmware.vidm.federation.ruleset.fetcher;

public class AppCatalogInconsistentRulesetException extends RuntimeException {
}
