package com.vmware.vidm.accesscontrol.useridentifier;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

@Nonnull
public class ResolvedUserIdentifier {
    private String username;
    private String domain;

    public ResolvedUserIdentifier(String username, @Nullable String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    @Nullable
    public String getDomain() {
        return domain;
    }

    @Nullable
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Returns null for a null username. Returns the username alone when the domain is null or
     * empty, or when the username already ends with "@" and the domain (case-insensitive).
     * Otherwise returns "user@domain", so "bobcorp" with domain "corp" gives "bobcorp@corp".
     */
    public String getUsernameWithDomain() {
        if (username == null){
            return null;
        }
        if (domain == null || domain.isEmpty()){
            return username;
        }
        if(username.toLowerCase().endsWith("@" + domain.toLowerCase())) {
            return username;
        } else {
            return username + "@" + domain;
        }
    }

    @Override
    public String toString(){
        return String.format("ResolvedUserIdentifier{username:'%s'; domain:'%s'}", username, domain);
    }
}
