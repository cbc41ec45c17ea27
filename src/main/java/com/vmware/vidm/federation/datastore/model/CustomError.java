/*
 * Models a versioned custom error: an id, a message, link text and URL, and a tenant. The default
 * with* methods call the matching setter and return this, so a caller can chain them, as in
 * withTenantId("t").withMessage("m").
 */
package com.vmware.vidm.federation.datastore.model;

import java.util.UUID;

public interface CustomError extends Versioned<CustomError> {
    UUID getId();
    void setId(UUID id);

    String getMessage();
    void setMessage(String message);

    String getLinkText();
    void setLinkText(String linkText);

    String getLinkUrl();
    void setLinkUrl(String linkUrl);

    String getTenantId();
    void setTenantId(String tenantId);

    /**
     * Each fluent default is only as effective as the implementing class's setter; the interface
     * stores nothing itself.
     */
    default CustomError withTenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    default CustomError withId(UUID id) {
        setId(id);
        return this;
    }

    default CustomError withMessage(String msg) {
        setMessage(msg);
        return this;
    }

    default CustomError withLinkText(String linkText) {
        setLinkText(linkText);
        return this;
    }

    default CustomError withLinkUrl(String linkUrl) {
        setLinkUrl(linkUrl);
        return this;
    }
}
