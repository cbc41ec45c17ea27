/*
 * Spring Data JPA access to issued tokens, with every declared query scoped by tenantId except
 * findByIdIn. Lookups resolve tokens by public tokenId or by internal integer id and map between
 * the two. Bulk updates revoke by token, user, OAuth client or reference token by setting state to
 * 1 and stamping modifiedDate, and clear the persistence context afterwards. Paged finders return
 * tokens past a given expiry, and deleteAllByTenantIdAndIdIn removes rows by internal id.
 */
package com.vmware.vidm.token.datastore.repository;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenIdAndState;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface TokenRepository extends JpaRepository<Token, Integer> {

    @TraceSubsegment
    Optional<Token> findByTenantIdAndTokenId(String tenantId, String tokenId);

    List<Token> findByTenantIdAndTokenSubTypeAndState(String tenantId,
                                                      TokenSubType tokenSubType,
                                                      TokenState tokenState);

    List<Token> findByTenantIdAndTokenSubTypeAndOauthClientIdAndState(String tenantId,
                                                                      TokenSubType tokenSubType,
                                                                      UUID oauthClientId,
                                                                      TokenState tokenState);

    /**
     * Returns only internal ids, one page at a time, for all of the client's tokens in the tenant
     * whatever their state, so many tokens can be walked without loading whole entities.
     */
    @Query("select id from Token where tenantId = ?1 and oauthClientId = ?2")
    @TraceSubsegment
    Page<Integer> findIdsByTenantIdAndOauthClientId(String tenantId,
                                                    UUID oauthClientId,
                                                    Pageable pageable);

    /**
     * Projection returning just id and state for the given internal ids; no tenant filter is
     * applied here.
     */
    @TraceSubsegment
    List<TokenIdAndState> findByIdIn(List<Integer> tokenIds);

    /**
     * Maps a public tokenId to the internal id; getTokenIdById below does the reverse.
     */
    @Query("select id from Token where tenantId = ?1 and tokenId = ?2")
    @TraceSubsegment
    Optional<Integer> getIdByTokenId(String tenantId, String tokenId);

    @Query("select tokenId from Token where tenantId = ?1 and id = ?2")
    @TraceSubsegment
    Optional<String> getTokenIdById(String tenantId, Integer id);

    /**
     * Deletes only when tokenType is 'ota'; any other token with that id stays, and the call
     * returns 0.
     */
    @Modifying
    @Query("delete from Token where tenantId = ?1 and tokenId =?2 and tokenType = 'ota'")
    @TraceSubsegment
    Integer deleteOtaByTenantIdAndTokenId(String tenantId,
                                          String tokenId);

    /**
     * clearAutomatically empties the persistence context after the bulk update, so entities loaded
     * earlier in the transaction are re-read rather than showing their old state. Applies whatever
     * the current state or expiry, and returns 0 for an unknown tokenId.
     */
    @Modifying(clearAutomatically = true)
    @Query("update Token set state = 1, modifiedDate = ?3 where tenantId = ?1 and tokenId = ?2")
    @TraceSubsegment
    Integer revokeToken(String tenantId, String tokenId, LocalDateTime modifiedDate);

    @Modifying(clearAutomatically = true)
    @Query("update Token set state = 1, modifiedDate = ?3 where tenantId = ?1 and userId = ?2")
    @TraceSubsegment
    Integer revokeTokenByUserId(String tenantId, UUID userId, LocalDateTime modifiedDate);

    /**
     * Only rows still at state 0 change, so the returned count leaves out tokens already at state
     * 1.
     */
    @Modifying(clearAutomatically = true)
    @Query("update Token set state = 1, modifiedDate = ?3 where tenantId = ?1 and id in ?2 and state = 0")
    @TraceSubsegment
    Integer revokeActiveTokensByIds(String tenantId, List<Integer> ids, LocalDateTime modifiedDate);

    /**
     * Adds createdDate <= revokeTime, so tokens issued after the revocation instant stay
     * untouched. Here ?3 is revokeTime and ?4 is modifiedDate, the reverse of
     * revokeTokenByUserIdsPriorToDate. Example: a revokeTime of 10:00 hits a token created at
     * 09:59 but not one created at 10:01.
     */
    @Modifying(clearAutomatically = true)
    @Query("update Token set state = 1, modifiedDate = ?4 where tenantId = ?1 and id in ?2 and createdDate <= ?3 and state = 0")
    @TraceSubsegment
    Integer revokeActiveTokensByIds(String tenantId, List<Integer> ids, LocalDateTime revokeTime, LocalDateTime modifiedDate);

    @Modifying(clearAutomatically = true)
    @Query("update Token set state = 1, modifiedDate = ?3 where tenantId = ?1 and userId in ?2")
    @TraceSubsegment
    Integer revokeTokenByUserIds(String tenantId, Set<UUID> userIds, LocalDateTime modifiedDate);

    /**
     * Here modifiedDate is ?3 and the cutoff revokeTime is ?4; unlike the id-based variant it does
     * not filter on state.
     */
    @Modifying(clearAutomatically = true)
    @Query("update Token set state = 1, modifiedDate = ?3 where tenantId = ?1 and userId in ?2 and createdDate <= ?4")
    @TraceSubsegment
    Integer revokeTokenByUserIdsPriorToDate(String tenantId, Set<UUID> userIds, LocalDateTime modifiedDate, LocalDateTime revokeTime);

    /**
     * Revokes every token of the client in the tenant in one statement.
     */
    @Modifying(clearAutomatically = true)
    @Query("update Token set state = 1, modifiedDate = ?3 where tenantId = ?1 and oauthClientId = ?2")
    @TraceSubsegment
    Integer revokeTokenByOAuthClientId(String tenantId, UUID oauthClientId, LocalDateTime modifiedDate);

    /**
     * Revokes the tokens that point at one reference token through referenceTokenInternalId.
     */
    @Modifying(clearAutomatically = true)
    @Query("update Token set state = 1, modifiedDate = ?3 where tenantId = ?1 and referenceTokenInternalId = ?2")
    @TraceSubsegment
    Integer revokeTokenByReferenceId(String tenantId, Integer referenceTokenInternalId, LocalDateTime modifiedDate);

    /**
     * Empty when the token is missing or expires at or before now, so an expired token reads the
     * same as an unknown one.
     */
    @Query("select state from Token where tenantId = ?1 and tokenId = ?2 and expires > ?3")
    Optional<TokenState> getStateByTenantIdAndTokenIdAndExpires(String tenantId, String tokenId, LocalDateTime now);

    /**
     * Counts distinct tokens of the given type that reference one reference token.
     */
    @Query("select count(distinct id) from Token where tenantId = ?1 and referenceTokenInternalId = ?2 and tokenType = ?3")
    @TraceSubsegment
    Integer getCountOfTokenReferences(String tenantId, Integer referenceTokenInternalId, TokenType tokenType);

    /**
     * Sets only lastAccessTime and leaves modifiedDate as it is.
     */
    @Modifying(clearAutomatically = true)
    @Query("update Token set lastAccessTime = ?3 where tenantId = ?1 and id = ?2")
    @TraceSubsegment
    Integer updateLastAccessTime(String tenantId, Integer id, LocalDateTime lastAccessTime);

    /**
     * The expiry test in these paged finders is strict, so a token expiring exactly at the cutoff
     * is not returned.
     */
    @TraceSubsegment
    Page<Token> findAllByTenantIdAndTokenTypeAndExpiresIsLessThan(String tenantId,
                                                                  TokenType tokenType,
                                                                  LocalDateTime expires,
                                                                  Pageable pageable);

    @TraceSubsegment
    Page<Token> findAllByTenantIdAndTokenTypeAndTokenSubTypeAndExpiresIsLessThan(String tenantId,
                                                                                 TokenType tokenType,
                                                                                 TokenSubType tokenSubType,
                                                                                 LocalDateTime expires,
                                                                                 Pageable pageable);

    /**
     * Matches tokens of the type whose tokenSubType is null.
     */
    @TraceSubsegment
    Page<Token> findAllByTenantIdAndTokenTypeAndTokenSubTypeIsNullAndExpiresIsLessThan(String tenantId,
                                                                                       TokenType tokenType,
                                                                                       LocalDateTime expires,
                                                                                       Pageable pageable);

    @TraceSubsegment
    Page<Token> findAllByTenantIdAndExpiresIsLessThan(String tenantId, LocalDateTime expires, Pageable pageable);

    /**
     * Derived delete: Spring Data loads the matching entities and removes each one, then returns
     * how many were deleted. tenantId keeps ids that belong to other tenants from being removed.
     */
    @Modifying
    @Transactional
    Integer deleteAllByTenantIdAndIdIn(String tenantId, List<Integer> ids);
}
