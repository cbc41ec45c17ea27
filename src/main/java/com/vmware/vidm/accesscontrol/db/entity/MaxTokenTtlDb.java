/*
 * Holds an on/off switch and two integer ceilings, one for API tokens and one for access tokens,
 * behind plain getters and setters. Each with* method calls the matching setter and returns the
 * same instance, so the values can be chained onto a new object.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.MaxTokenTtl;

/**
 * {@link MaxTokenTtlDb} is a POJO holding the
 * max time to live for api/access tokens override values.
 */
public class MaxTokenTtlDb implements MaxTokenTtl {

    /**
     * Boxed, so isEnabled returns null until a value is set, and a caller that unboxes it before
     * then gets a NullPointerException.
     */
    Boolean enabled;

    /**
     * Both limits are primitive ints, so a limit that was never set reads 0.
     */
    int maxApiTokenTtl;
    int maxAccesTokenTtl;

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getMaxApiTokenTtl() {
        return maxApiTokenTtl;
    };

    public void setMaxApiTokenTtl(int maxApiTokenTtl) {
        this.maxApiTokenTtl = maxApiTokenTtl;
    }

    public int getMaxAccessTokenTtl() {
        return maxAccesTokenTtl;
    }

    public void setMaxAccessTokenTtl(int maxAccesTokenTtl) {
        this.maxAccesTokenTtl = maxAccesTokenTtl;
    }

    public MaxTokenTtlDb withEnabled(Boolean enabled) {
        setEnabled(enabled);
        return this;
    }

    public MaxTokenTtlDb withMaxApiTokenTtl(int maxApiTokenTtl) {
        setMaxApiTokenTtl(maxApiTokenTtl);
        return this;
    }

    public MaxTokenTtlDb withMaxAccessTokenTtl(int accessTokenTtl) {
        setMaxAccessTokenTtl(accessTokenTtl);
        return this;
    }
}
