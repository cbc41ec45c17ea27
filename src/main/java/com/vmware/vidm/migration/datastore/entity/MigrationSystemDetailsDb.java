/*
 * Stored form of the target system's client id, secret and base URI. It implements
 * MigrationSystemDetails, so it can be filled from any other implementation. Getters and setters
 * let Jackson read and write it, and the with-methods change this instance and return it for
 * chaining.
 */
package com.vmware.vidm.migration.datastore.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.migration.datastore.model.MigrationSystemDetails;

/**
 * Not an entity itself: stored as JSON inside the payload column of MigrationRunDb through
 * JpaMigrationSystemDetailsConverter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrationSystemDetailsDb implements MigrationSystemDetails {

    private String clientId;
    private String clientSecret;
    private String uri;

    public MigrationSystemDetailsDb() {
    }

    /**
     * Copies the three values through the interface getters. A null argument throws
     * NullPointerException.
     */
    public MigrationSystemDetailsDb(MigrationSystemDetails migrationSystemDetails) {
        this.clientId = migrationSystemDetails.getClientId();
        this.clientSecret = migrationSystemDetails.getClientSecret();
        this.uri = migrationSystemDetails.getUri();
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Changes and returns this same object rather than a copy, so every other holder of the
     * reference sees the new value. The other with-methods below work the same way.
     */
    public MigrationSystemDetailsDb withClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public MigrationSystemDetailsDb withClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public MigrationSystemDetailsDb withUri(String uri) {
        this.uri = uri;
        return this;
    }
}
