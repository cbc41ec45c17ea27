/*
 * Unchecked exception for failures to fetch access-control rules. Each failure has a public
 * message constant and a static factory that builds a new instance with that message, so callers
 * write a call such as CannotFetchRulesException.emptyRequest() rather than repeating the text.
 */
package com.vmware.vidm.common.accesscontrol.retrieval.exception;

public class CannotFetchRulesException extends RuntimeException
{
    /**
     * Public constants let callers and tests compare getMessage() against a known value.
     */
    public static final String EMPTY_RESOURCE_REQUEST = "Resource request should not be empty.";
    public static final String INVALID_RESOURCE_REQUEST =
            "Resource Request cannot have both Auth Token and Resource as empty";
    public static final String INVALID_ACS_URL = "Invalid URL provided for Access Control Service.";
    public static final String NOT_CONFIGURED_ACS_URL = "Access Control Service URL is not configured.";
    public static final String UNDETERMINED_RULES_TO_FETCH = "Could not determine from where the rules are to be fetched.";
    public static final String RULE_FETCHER_NOT_CONFIGURED = "No RuleFetcher configured that matches the Request";

    /**
     * Public, so callers may also pass any message of their own; no cause is kept.
     */
    public CannotFetchRulesException(String message)
    {
        super(message);
    }

    public static CannotFetchRulesException emptyRequest()
    {
        return new CannotFetchRulesException(EMPTY_RESOURCE_REQUEST);
    }

    public static CannotFetchRulesException invalidResourceRequest()
    {
        return new CannotFetchRulesException(INVALID_RESOURCE_REQUEST);
    }

    public static CannotFetchRulesException invalidAccessControlEndpoint()
    {
        return new CannotFetchRulesException(INVALID_ACS_URL);
    }

    public static CannotFetchRulesException notConfiguredAccessControlEndpoint()
    {
        return new CannotFetchRulesException(NOT_CONFIGURED_ACS_URL);
    }

    public static CannotFetchRulesException underterminedRulesToFetch()
    {
        return new CannotFetchRulesException(UNDETERMINED_RULES_TO_FETCH);
    }
    
    public static CannotFetchRulesException ruleFetcherNotConfigured()
    {
        // The message has no format specifiers, so String.format returns it unchanged and the
        // result matches the other factories.
        return new CannotFetchRulesException(String.format(RULE_FETCHER_NOT_CONFIGURED));
    }
}
