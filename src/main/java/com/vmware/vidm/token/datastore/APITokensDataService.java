/*
 * Queries over stored tokens. One is a paged search driven by two filter lists, a sort field and a
 * sort order. The others are counts narrowed by token type and subtype, and optionally by state or
 * by having a non-null reference token id.
 */
package com.vmware.vidm.token.datastore;

import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface APITokensDataService {

    /**
     * Only search is asynchronous and returns a future of a Page; the three count methods return
     * plain long values.
     */
    public CompletableFuture<Page<Token>> search(List<APITokenFilter> filters, List<APITokenFilter> otherFilters,
                                                 String sortField, String sortOrder, PageInfo pageInfo);

    public long countByTokenTypeAndTokenSubType(final TokenType tokenType, final TokenSubType tokenSubType);

    public long countByTokenTypeAndTokenSubTypeAndState(final TokenType tokenType, final TokenSubType tokenSubType, final TokenState state);

    public long countByTokenTypeAndTokenSubTypeAndReferenceTokenIdIsNotNull(final TokenType tokenType, final TokenSubType tokenSubType);
}
