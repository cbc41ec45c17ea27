/*
 * Paginated list of tenant information entries that also carries an optional search term, which
 * buildUriWithPaginatedParams adds to the page links it builds.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

@Schema(description = "Information of a list of tenants")
public class TenantInformationListMedia extends AbstractPaginatedMedia<TenantInformationMedia> {

    public static final String PAGE_SIZE_PARAM = "page_size";

    public static final String START_INDEX_PARAM = "start_index";

    public static final String SEARCH_TERM_QUERY_PARAM = "searchTerm";

    public static final String MEDIA_TYPE = "application/vnd"
                                            + ".vmware.vidm.accesscontrol.broker.tenant.information.list+json";

    private String searchTerm;

    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * The only plain setter for searchTerm despite its name; withSearchTerm sets the same field
     * and returns this.
     */
    public void setNameContains(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public TenantInformationListMedia withSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        return this;
    }

    /**
     * Builds a link from relativePath plus query parameters. searchTerm is added only when it is
     * not null, empty or whitespace, then pageNumber goes in as start_index and pageSize as
     * page_size. For example, "/tenants" with search term "acme", 2 and 20 gives
     * /tenants?searchTerm=acme&start_index=2&page_size=20. A null pageNumber or pageSize throws
     * NullPointerException at toString.
     */
    public URI buildUriWithPaginatedParams(String relativePath,
                                           Integer pageNumber,
                                           Integer pageSize) {
        UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);

        if (StringUtils.isNotBlank(searchTerm)) {
            uriBuilder.queryParam(SEARCH_TERM_QUERY_PARAM, searchTerm);
        }
        uriBuilder.queryParam(START_INDEX_PARAM, pageNumber.toString());
        uriBuilder.queryParam(PAGE_SIZE_PARAM, pageSize.toString());

        return uriBuilder.build();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
