/*
 * Carries a tenant id and a list of token info entries as one JSON event body of the media type in
 * MEDIA_TYPE, filled either through setters during deserialization or through the chained with
 * methods.
 */
package com.vmware.vidm.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is the list of token info objects that has to be added in token service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenInfoMediaAddEvent {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.add.event+json";

    private String tenantId;

    /**
     * Starts as an empty mutable list so withTokenInfoMedia can append at once; the setter and
     * withTokenInfoMediaList replace it with the caller's list, which later appends then modify.
     */
    private List<TokenInfoMedia> tokenInfoMediaList = new ArrayList<>();

    @Schema(description = "Tenant Id of the token",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "VMWARE")
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Schema(description = "List of tokenInfoMedia",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public List<TokenInfoMedia> getTokenInfoMediaList() {
        return tokenInfoMediaList;
    }

    public void setTokenInfoMediaList(List<TokenInfoMedia> tokenInfoMediaList) {
        this.tokenInfoMediaList = tokenInfoMediaList;
    }

    public TokenInfoMediaAddEvent withTenantId(final String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Appends in argument order: on a fresh event, withTokenInfoMedia(a, b) then
     * withTokenInfoMedia(c) gives [a, b, c]; with no arguments nothing is added.
     */
    public TokenInfoMediaAddEvent withTokenInfoMedia(TokenInfoMedia... tokenInfoMedia) {
        this.tokenInfoMediaList.addAll(Arrays.asList(tokenInfoMedia));
        return this;
    }

    public TokenInfoMediaAddEvent withTokenInfoMediaList(final List<TokenInfoMedia> tokenInfoMediaList) {
        this.tokenInfoMediaList = tokenInfoMediaList;
        return this;
    }
}
