/*
 * Immutable value for one SRV answer (priority, weight, port, host). compareTo sorts records for
 * trying in turn, while equals and hashCode cover all four fields.
 */
package com.vmware.vidm.dirsynclib.operator.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * One SRV record of a domain controller lookup. Records order by priority (lowest first), then by
 * weight (highest first), then by host.
 */
public class DnsRecord implements Comparable<DnsRecord> {

    /**
     * Port takes no part in the order. For example, (priority 10, weight 50), (0, 10) and (0, 100)
     * sort as (0, 100), (0, 10), (10, 50); at equal priority and weight a null host comes after
     * any named host.
     */
    private static final Comparator<DnsRecord> ORDER = Comparator.comparingInt(DnsRecord::getPriority)
            .thenComparing(Comparator.comparingInt(DnsRecord::getWeight).reversed())
            .thenComparing(DnsRecord::getHost, Comparator.nullsLast(Comparator.naturalOrder()));

    private final int priority;
    private final int weight;
    private final int port;
    private final String host;

    /**
     * The trailing dot of an absolute DNS name ("dc1.example.com.") is dropped from the host.
     */
    public DnsRecord(int priority, int weight, int port, String host) {
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        // Only one trailing dot is removed: "dc1.example.com." becomes "dc1.example.com", and null
        // stays null.
        this.host = host != null && host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    @Override
    public int compareTo(DnsRecord other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DnsRecord that = (DnsRecord) o;
        // The host compared here is the one after the dot was stripped, so records built with
        // "dc1." and "dc1" and the same numbers are equal and hash alike.
        return priority == that.priority && weight == that.weight && port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(priority, weight, port, host);
    }

    @Override
    public String toString() {
        return "DnsRecord{priority=" + priority + ", weight=" + weight + ", port=" + port + ", host='" + host + "'}";
    }
}
