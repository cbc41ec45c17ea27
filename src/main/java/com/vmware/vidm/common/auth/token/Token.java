/*
 * Declares the read-only view of a parsed token that callers use: identity, tenant and scope
 * checks, issue, expiry and auth times, signature data, raw claim lookup and the ovl and ovc
 * values.
 */
package com.vmware.vidm.common.auth.token;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.UUID;

public interface Token {


    public boolean hasScope(String scope);

    public UUID getTokenId();

    public String getTenantId();

    public String getPrincipal();

    public String getPrincipalType();

    public Long getIssued();

    public Long getExpires();

    public Long getAuthTime();

    public String getSignatureAlg();

    public byte[] getSignature();

    public byte[] getSignedContent();

    public boolean isExpired();

    public String getToken();

    public Object getClaim(@Nonnull String key);

    public String getOvl();

    public List<String> getOvc();
}
