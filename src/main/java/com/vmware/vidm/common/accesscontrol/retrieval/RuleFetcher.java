package com.vmware.vidm.common.accesscontrol.retrieval;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.InvalidAuthTokenException;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Implementations are picked per request by RuleFetcherProvider. They serve cached rules when
 * present and call the access control service otherwise.
 */
public interface RuleFetcher {

  /**
   * Fetch the rules from cache if exists, otherwise fetch from access control service.
   *
   * @return CompletableFuture with the list of RuleTO.
   * @throws InvalidAuthTokenException    Throws InvalidAuthTokenExceptions if the auth token is missing.
   * @throws CannotFetchRulesException    Throws CannotFetchRulesException if the rules cannot be fetched from access control service.
   */
  CompletableFuture<List<RuleTO>> getRules(ResourceRequest resourceRequest) throws
    InvalidAuthTokenException, CannotFetchRulesException;
}
