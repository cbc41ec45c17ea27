/*
 * Unchecked exception thrown when the cache returns no map for the tenant.
 */
package com.vmware.vidm.federation.ruleset.fetcher;

public class AppCatalogRuleFetcherException extends RuntimeException {
}
