/*
 * Describes one domain controller endpoint: host, optional port, a secondary host and port, its
 * type, measured response time, site and last access time. Identity is the host alone, so equals
 * and hashCode ignore every other field. Jackson fills instances through the annotated setters,
 * where the type arrives as its enum name. clone copies every field, while copyThis copies only
 * five core ones.
 */
package com.vmware.vidm.dirsynclib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DomainController implements Cloneable {
    /**
     * Null means no explicit port; toString then prints the host alone.
     */
    public static final Integer DEFAULT_PORT = null;

    private String domainName;
    private String host;
    private Integer port;
    private String secondaryHost;
    private Integer secondaryPort;
    private DomainControllerType type;
    /**
     * Sort key for DCRESPONSETIME_COMPARATOR; stays 0 unless a constructor or setter assigns it.
     */
    private long responseTime;
    @JsonIgnore
    private String siteName;
    private long lastAccessed;

    public DomainController() {
    }

    public DomainController(@Nonnull String host, @Nullable Integer port, @Nullable DomainControllerType type,
            @Nullable String domainName) {
        this.host = host;
        this.port = port;
        this.type = type;
        this.domainName = domainName;

    }

    public DomainController(@Nonnull String host, @Nullable Integer port, @Nullable DomainControllerType type,
                            long responseTime, String domainName) {
        this.host = host;
        this.port = port;
        this.type = type;
        this.responseTime = responseTime;
        this.domainName = domainName;
    }

    public DomainController(@Nonnull String host, @Nullable Integer port, @Nullable DomainControllerType type,
                            long responseTime, String domainName, String siteName) {
        this.host = host;
        this.port = port;
        this.type = type;
        this.responseTime = responseTime;
        this.domainName = domainName;
        this.siteName = siteName;
    }

    /**
     * Copies only host, port, type, responseTime and domainName; secondary host and port, siteName
     * and lastAccessed keep their defaults, unlike clone.
     */
    public DomainController copyThis() {
        return new DomainController(this.getHost(), this.getPort(), this.getType(), this.getResponseTime(),
                this.getDomainName());
    }

    @JsonSetter("domainName")
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @JsonSetter("host")
    public void setHost(String host) {
        this.host = host;
    }

    @JsonSetter("port")
    public void setPort(Integer port) {
        this.port = port;
    }

    @JsonSetter("secondaryHost")
    public void setSecondaryHost(String secondaryHost) {
        this.secondaryHost = secondaryHost;
    }

    @JsonSetter("secondaryPort")
    public void setSecondaryPort(Integer secondaryPort) {
        this.secondaryPort = secondaryPort;
    }

    public void setType(DomainControllerType type) {
        this.type = type;
    }

    /**
     * Converts with Enum.valueOf, so the string must match a constant name exactly, such as "KDC";
     * an unknown name throws IllegalArgumentException and null throws NullPointerException.
     */
    @JsonSetter("type")
    public void setType(String type) {
        this.type = DomainControllerType.valueOf(type);
    }

    @Nonnull
    public String getHost() {
        return host;
    }

    @Nullable
    public Integer getPort() {
        return port;
    }

    public String getSecondaryHost() {
        return secondaryHost;
    }

    public Integer getSecondaryPort() {
        return secondaryPort;
    }

    @Nonnull
    public DomainControllerType getType() {
        return type;
    }

    @Nonnull
    public String getDomainName() {
        return domainName;
    }

    @Nonnull
    public long getResponseTime() {
        return responseTime;
    }

    @JsonSetter("responseTime")
    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    @JsonSetter("siteName")
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteName() {
        return siteName;
    }

    @Override
    public String toString() {
        // With host "dc1.example.com" and port 389 this gives "dc1.example.com:389"; with a null
        // port it gives only the host.
        StringBuilder dc = new StringBuilder(host);
        if (!Objects.isNull(port)) {
            dc.append(":").append(port);
        }
        return dc.toString();
    }

    /**
     * Orders by ascending responseTime, so the controller with the fastest measured response comes
     * first.
     */
    public static final Comparator<DomainController> DCRESPONSETIME_COMPARATOR =
            Comparator.comparingLong(DomainController::getResponseTime);


    public void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DomainController that = (DomainController) o;

        // Only host is compared, so two controllers with the same host but different ports or
        // types are equal, and a HashSet keeps just one of them.
        return new EqualsBuilder()
                .append(host, that.host)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes host alone to stay consistent with equals.
        return new HashCodeBuilder(17, 37)
                .append(host)
                .toHashCode();
    }

    @Override
    public DomainController clone() {
        // Built through the setters rather than super.clone; the new object holds the same field
        // values, including lastAccessed and siteName.
        DomainController domainController = new DomainController();
        domainController.setDomainName(this.domainName);
        domainController.setHost(this.host);
        domainController.setPort(this.port);
        domainController.setSecondaryHost(this.secondaryHost);
        domainController.setSecondaryPort(this.secondaryPort);
        domainController.setType(this.type);
        domainController.setResponseTime(this.responseTime);
        domainController.setLastAccessed(this.lastAccessed);
        domainController.setSiteName(this.siteName);
        return domainController;
    }
}
