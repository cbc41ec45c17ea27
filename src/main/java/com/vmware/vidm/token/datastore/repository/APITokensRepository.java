/*
 * Spring Data JPA repository over Token entities keyed by Integer, adding three derived count
 * queries on top of the inherited CRUD and JpaSpecificationExecutor criteria searches.
 */
package com.vmware.vidm.token.datastore.repository;

import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface APITokensRepository extends JpaRepository<Token, Integer>, JpaSpecificationExecutor<Token> {

   long countByTokenTypeAndTokenSubType(final TokenType tokenType, final TokenSubType tokenSubType);

   /**
    * Counts the same type and subtype as above, further restricted to tokens in the given state.
    */
   long countByTokenTypeAndTokenSubTypeAndState(final TokenType tokenType, final TokenSubType tokenSubType,
                                                final TokenState state);

   /**
    * Counts tokens of the type and subtype whose referenceTokenInternalId column is set, that is,
    * tokens linked to a reference token.
    */
   long countByTokenTypeAndTokenSubTypeAndReferenceTokenInternalIdIsNotNull(final TokenType tokenType,
                                                                            final TokenSubType tokenSubType);
}
