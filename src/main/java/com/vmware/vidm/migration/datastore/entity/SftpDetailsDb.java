/*
 * Stored form of SFTP connection details, covering host, credentials, port, path and host-key
 * fingerprint. It implements SftpDetails, so it can be filled from any other implementation. Plain
 * getters and setters serve Jackson, and the with-methods change this instance and return it. No
 * withPath exists, so path is set only through setPath or the copy constructor.
 */
package com.vmware.vidm.migration.datastore.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.migration.datastore.model.SftpDetails;

/**
 * Not an entity itself: stored as JSON inside the payload column of MigrationRunDb through
 * JpaSftpDetailsConverter. The port starts at the standard SFTP port until one is set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SftpDetailsDb implements SftpDetails {

    public static final int DEFAULT_PORT = 22;

    private String host;
    private String username;
    private String password;
    /**
     * The initializer runs before either constructor body. A no-arg instance, or JSON without a
     * port key, therefore keeps 22, because Jackson never calls setPort in that case.
     */
    private int port = DEFAULT_PORT;
    private String path;
    private String fingerprint;

    public SftpDetailsDb() {
    }

    public SftpDetailsDb(SftpDetails sftpDetails) {
        this.host = sftpDetails.getHost();
        this.username = sftpDetails.getUsername();
        this.password = sftpDetails.getPassword();
        // getPort returns int, so the copied value always replaces the default, even when it is 0.
        this.port = sftpDetails.getPort();
        this.path = sftpDetails.getPath();
        this.fingerprint = sftpDetails.getFingerprint();
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        // No range check is made here, so 0, negative values or values above 65535 are stored as
        // given.
        this.port = port;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getFingerprint() {
        return fingerprint;
    }

    @Override
    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public SftpDetailsDb withHost(String host) {
        this.host = host;
        return this;
    }

    public SftpDetailsDb withUsername(String username) {
        this.username = username;
        return this;
    }

    public SftpDetailsDb withPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Like the other with-methods, this returns this, so a chain such as new
     * SftpDetailsDb().withHost(h).withPort(2222) builds one object.
     */
    public SftpDetailsDb withPort(int port) {
        this.port = port;
        return this;
    }

    public SftpDetailsDb withFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
        return this;
    }
}
