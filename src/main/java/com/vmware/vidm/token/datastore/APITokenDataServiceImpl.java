/*
 * Runs paged, filtered and sorted token searches asynchronously, and counts tokens by type,
 * subtype and state synchronously. search builds the page request and then a JPA Specification on
 * the injected executor, queries the repository, and converts the Spring page into the service
 * Page type. Any failure in either stage goes to convertAndThrow from the base class. Filters in
 * the and-list are all conjoined; filters in the or-list are disjoined with each other and that
 * group is ANDed onto the rest.
 */
package com.vmware.vidm.token.datastore;

import com.vmware.vidm.accesscontrol.db.AbstractDataServiceImpl;
import com.vmware.vidm.accesscontrol.rds.utils.PageUtils;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.datastore.repository.APITokensRepository;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class APITokenDataServiceImpl extends AbstractDataServiceImpl implements APITokensDataService {

    /**
     * A single static converter is shared by every call and instance.
     */
    private static final PageUtils<Token> APITOKEN_PAGE_UTILS = new PageUtils<>();
    private final APITokensRepository apiTokensRepository;

    /**
     * Both stages of search run on this executor, which is field-injected by qualifier rather than
     * passed to the constructor.
     */
    @Autowired
    @Qualifier("dbOperationsExecutor")
    private ContextPassingExecutor executor;

    @Autowired
    public APITokenDataServiceImpl(APITokensRepository apiTokensRepository) {
        this.apiTokensRepository = apiTokensRepository;
    }

    private static Specification<Token> fromFilter(APITokenFilter filter) {
        // The intersection cast makes the lambda Serializable; its predicate is built only when
        // the query runs. Every operator except "in" reads only the first value, so an empty
        // values list throws IndexOutOfBoundsException.
        return (Specification<Token> & Serializable) (root, query, criteriaBuilder) -> {
            // Range comparisons are allowed only on these columns; lessThan or greaterThan on any
            // other key falls through to the null return.
            Set<String> dateColumns = Set.of("expires");

            if (filter.getOperator().equalsIgnoreCase("equals")) {
                return criteriaBuilder.equal(root.get(filter.getKey()), filter.getValues().get(0));
            } else if (filter.getOperator().equalsIgnoreCase("like")) {
                // The value is wrapped in wildcards, so "abc" becomes "%abc%", a contains match;
                // any % or _ inside the value also acts as a wildcard.
                return criteriaBuilder.like(root.get(filter.getKey()),
                                            String.format("%%%s%%", filter.getValues().get(0)));
            } else if (filter.getOperator().equalsIgnoreCase("in")) {
                return root.get(filter.getKey()).in(filter.getValues());
            } else if (filter.getOperator().equalsIgnoreCase("lessThan")
                    && dateColumns.contains(filter.getKey())) {
                // The value must be a LocalDateTime, otherwise the cast throws ClassCastException
                // when the query is built.
                return criteriaBuilder.lessThan(root.get(filter.getKey()), (LocalDateTime) filter.getValues().get(0));
            } else if (filter.getOperator().equalsIgnoreCase("greaterThan")
                    && dateColumns.contains(filter.getKey())) {
                return criteriaBuilder.greaterThan(root.get(filter.getKey()), (LocalDateTime) filter.getValues().get(0));
            }
            // An unknown operator yields a null predicate, which Spring Data skips when composing,
            // so such a filter adds no condition.
            return null;
        };
    }

    private static Specification<Token> buildSpecification(final List<APITokenFilter> andFilters,
            final List<APITokenFilter> orFilters) {
        // Starting from an empty specification means empty and-lists and or-lists match all
        // tokens.
        Specification<Token> specification = Specification.where(null);
        for (APITokenFilter filter: andFilters) {
            specification = specification.and(fromFilter(filter));
        }
        // For example, and=[state equals ACTIVE] with or=[name like a, name like b] gives state =
        // ACTIVE AND (name LIKE %a% OR name LIKE %b%).
        if (!orFilters.isEmpty()) {
            Specification<Token> orSpecification = null;
            for (APITokenFilter filter: orFilters) {
                var s = fromFilter(filter);
                // The first filter seeds the disjunction, and each later one is ORed onto it.
                if (orSpecification == null) {
                    orSpecification = s;
                } else {
                    orSpecification = orSpecification.or(s);
                }
            }
            // The OR group is ANDed as one unit, so it cannot widen the and-filters.
            specification = specification.and(orSpecification);
        }

        return specification;
    }

    @Override
    public CompletableFuture<Page<Token>> search(List<APITokenFilter> andFilters,
            List<APITokenFilter> orFilters,
            String sortBy,
            String sortOrder,
            PageInfo pageInfo) {
        // The page request is built on executor. The query stage also runs on executor.
        return CompletableFuture.supplyAsync(() -> {
            // A null pageInfo gives a null page request, which is passed straight into findAll.
            return createPageRequest(pageInfo, sortBy, sortOrder);
        }, executor).thenApplyAsync(pageRequest -> {
            var tokenSpecification = buildSpecification(andFilters, orFilters);
            return APITOKEN_PAGE_UTILS.convertToPage(apiTokensRepository.findAll(tokenSpecification, pageRequest));
        }, executor).exceptionally(throwable -> convertAndThrow(throwable));
    }

    private PageRequest createPageRequest(final PageInfo pageInfo, final String sortBy, final String sortOrder) {
        Sort sort;
        /**
         * tokenId column is used to break ties for token created at the same time.
         * That is the reason for the extra sort keyword for the case when sortBy is not tokenId
         */
        if("tokenId".equals(sortBy)){
            // Only the exact lowercase "desc" sorts descending; null, "DESC" or any other value
            // sorts ascending.
            if("desc".equals(sortOrder)) sort = Sort.by(Sort.Order.desc(sortBy));
            else sort = Sort.by(Sort.Order.asc(sortBy));
        }
        else {
            if ("desc".equals(sortOrder))
                sort = Sort.by(Sort.Order.desc(sortBy), Sort.Order.asc("tokenId"));
            else sort = Sort.by(Sort.Order.asc(sortBy), Sort.Order.asc("tokenId"));
        }
        // startIndex is treated as a 1-based page number: startIndex 3 with size 20 gives page 2,
        // rows 40 to 59. startIndex 0 gives page -1, which PageRequest.of rejects with
        // IllegalArgumentException.
        return pageInfo != null ? PageRequest.of(pageInfo.getStartIndex() - 1, pageInfo.getPageSize(), sort) : null;
    }

    @Override
    public long countByTokenTypeAndTokenSubType(final TokenType tokenType, final TokenSubType tokenSubType) {
        // Unlike search, the counts run on the caller's thread.
        return apiTokensRepository.countByTokenTypeAndTokenSubType(tokenType, tokenSubType);
    }

    @Override
    public long countByTokenTypeAndTokenSubTypeAndState(final TokenType tokenType,
        final TokenSubType tokenSubType,
        final TokenState tokenState) {
        return apiTokensRepository.countByTokenTypeAndTokenSubTypeAndState(tokenType, tokenSubType, tokenState);
    }

    @Override
    public long countByTokenTypeAndTokenSubTypeAndReferenceTokenIdIsNotNull(
            final TokenType tokenType, final TokenSubType tokenSubType) {
        // The service name says ReferenceTokenId, but the query derived here tests the reference
        // token's internal id for non-null.
        return apiTokensRepository.countByTokenTypeAndTokenSubTypeAndReferenceTokenInternalIdIsNotNull(tokenType,
                tokenSubType);
    }
}
