package com.vmware.vidm.accesscontrol;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.vmware.vidm.accesscontrol.exceptions.InvalidUrlException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CorsOriginsService {

	private static final String GRANT_TYPE_CODE = "authorization_code";
	private static final char SPACE_DELIMITER = ' ';
	private static final char COMMA_DELIMITER = ',';
	/**
	 * First page request, start 1 and size 20. Later requests reuse the returned page size and use
	 * pageNumber + 1 as the start index, so the start index acts as a page number.
	 */
	private static final PageInfo PAGEINFO = new PageInfo().withSize(20).withStart(1);
	private static final Optional<PageInfo> PAGINATION =Optional.of(PAGEINFO);
	
	private static final Logger logger = LoggerFactory.getLogger(CorsOriginsService.class);
	private final ContextPassingExecutor executor;
	private final OAuth2ClientService oAuth2ClientService;

	@Autowired
	public CorsOriginsService(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
			OAuth2ClientService oAuth2ClientService) {
		this.executor = executor;
		this.oAuth2ClientService = oAuth2ClientService;
	}
	
	/**
	 * The caller gets allClients, not the recursion's own future, which is discarded, so results
	 * and errors reach the caller only through allClients.
	 */
	public CompletableFuture<List<OAuth2Client>> getAllClients() {
	    CompletableFuture<List<OAuth2Client>> allClients = new CompletableFuture<>();
	    List<OAuth2Client> existingClients = new ArrayList<>();
	    getAllClientsRecursive(allClients, PAGINATION, existingClients);
	    return allClients;
	}

	private CompletableFuture<Void> getAllClientsRecursive(
	        CompletableFuture<List<OAuth2Client>> allClientsFuture, 
	        Optional<PageInfo> pageInfo, 
	        List<OAuth2Client> allClients) {
	    return oAuth2ClientService.getAllOAuth2Clients(pageInfo)
	        .thenCompose(page -> {
	            logger.debug("Cors : Fetched page {} of clients. Total elements: {}, Total pages: {}",
	                    page.getPageNumber(), page.getTotalElements(), page.getTotalPages());
	            List<OAuth2Client> clientsInCurrentPage = page.getElements();
	            allClients.addAll(clientsInCurrentPage);

	            // Fetching continues while pages remain: with 3 total pages, pages 1 and 2 each
	            // request the next page and page 3 completes the future with every accumulated
	            // client. Each fetch is chained through thenCompose, so only one page callback
	            // appends to the shared ArrayList at a time.
	            if (page.getPageNumber() < page.getTotalPages()) {
	                PageInfo nextPageInfo = new PageInfo();
	                nextPageInfo.setStartIndex(page.getPageNumber() + 1);
	                nextPageInfo.setPageSize(page.getPageSize());
	                return getAllClientsRecursive(allClientsFuture, Optional.of(nextPageInfo), allClients);
	            } else {
	                logger.debug("All clients fetched successfully from db for cors.");
	                allClientsFuture.complete(allClients);
	                return CompletableFuture.completedFuture(null);
	            }
	        })
	        .exceptionally(ex -> {
	            // A failed fetch fails the caller's future here. Returning null then ends this
	            // internal chain normally, so an outer recursion level does not handle the same
	            // error again.
	            logger.error("Error fetching clients from the database for cors: {}", ex.getMessage());
	            allClientsFuture.completeExceptionally(ex);
	            return null;
	        });
	}

	public CompletableFuture<Set<String>> getAllowedCORSDomains() {
		return getAllClients().thenApplyAsync(clients -> {
			logger.debug("Total number of clients fetched from db for cors : {}", clients.size());
			return clients.stream()
					.filter(client -> client.getGrantTypes().contains(GRANT_TYPE_CODE))
					.filter(client -> StringUtils.isNotBlank(client.getRedirectUri()))
					.flatMap(client -> extractDomains(client.getRedirectUri()).stream())
					.collect(Collectors.toSet());
		}, executor);
	}

	public Set<String> extractDomains(String concatenatedRedirectURIs) {
		return getRegisteredRedirectUrls(concatenatedRedirectURIs)
				.stream()
				.filter(this::filterWildcardURIs)
				.map(this::extractDomain)
				.collect(Collectors.toSet());
	}

	/**
	 * Keeps a URI only when its authority has no '*'. A URI with no authority, such as a relative
	 * path, throws instead of being skipped, which fails the whole computation.
	 */
	private boolean filterWildcardURIs(String redirectUri) throws InvalidUrlException {
		URI uri = URI.create(redirectUri);
		String authority = uri.getAuthority();

		if (Strings.isNotEmpty(authority)) {
			return !authority.contains("*");
		} else {
			throw new InvalidUrlException(
					"Error while fetching authority from registered redirect uri for CORS handling : " + redirectUri);
		}
	}

	String extractDomain(String redirectUri) throws InvalidUrlException {
		URI uri = URI.create(redirectUri);
		String authority = uri.getAuthority();

		if (Strings.isNotEmpty(authority)) {
			String scheme = uri.getScheme();
			if (Strings.isNotEmpty(scheme)) {
				return scheme + "://" + authority;
			} else {
				return authority;
			}
		} else {
			throw new InvalidUrlException(
					"Error while fetching authority from registered redirect uri for CORS handling : " + redirectUri);
		}
	}

	/**
	 * Either delimiter separates entries, and the empty pieces left by runs of delimiters are
	 * dropped after trimming, so "a, b  c" gives [a, b, c].
	 */
	private List<String> getRegisteredRedirectUrls(String concatenatedRedirectURIs) {
		return Lists.newArrayList(
				Splitter.on(CharMatcher.is(SPACE_DELIMITER)
						.or(CharMatcher.is(COMMA_DELIMITER)))
						.trimResults().omitEmptyStrings()
						.splitToList(concatenatedRedirectURIs)
		);
	}
}
