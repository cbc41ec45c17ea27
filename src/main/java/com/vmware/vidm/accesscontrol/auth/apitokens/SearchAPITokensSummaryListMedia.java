/*
 * Paged list of token search rows: the paging structure comes from AbstractPaginatedMedia, typed
 * here to hold SearchAPITokenSummaryMedia items, and the class declares only its content type
 * name.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "SearchAPITokensSummaryListMedia", description = "List of API Token summaries")
public class SearchAPITokensSummaryListMedia extends AbstractPaginatedMedia<SearchAPITokenSummaryMedia> {

    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.search.summary.list+json";

}
