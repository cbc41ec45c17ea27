/*
 * Mutable model of an SFTP endpoint: host, port, path, username, password and a fingerprint
 * string. A MigrationPayload holds one of these through its SFTP details.
 */
package com.vmware.vidm.migration.datastore.model;

public interface SftpDetails {
    public String getHost();
    public void setHost(String host);
    public String getUsername();
    public void setUsername(String username);
    public String getPassword();
    public void setPassword(String password);
    public int getPort();
    public void setPort(int port);
    public String getPath();
    public void setPath(String path);
    public String getFingerprint();
    public void setFingerprint(String fingerprint);
}
