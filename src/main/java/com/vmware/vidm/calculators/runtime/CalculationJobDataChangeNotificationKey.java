package com.vmware.vidm.calculators.runtime;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Instances of this class are used to identify {@code CalculationJob}
 * from subscriptions to calculator specific messaging topics.
 *
 * The key consists of a tenant id and an optional id; its string form is
 * {@code tenantId#id}, or just {@code tenantId} when there is no id.
 *
 */
public class CalculationJobDataChangeNotificationKey {

    private String tenantId;
    private String id;
    private CalculationJobDataChangeNotificationKey() {
        // no-default
    }

    public CalculationJobDataChangeNotificationKey(final String tenantId) {
        this(tenantId, null);
    }

    public CalculationJobDataChangeNotificationKey(final String tenantId, final String id) {
        this();
        this.tenantId = tenantId;
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public String getTenantId() {
        return tenantId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final CalculationJobDataChangeNotificationKey that = (CalculationJobDataChangeNotificationKey) obj;
        return Objects.equals(tenantId, that.tenantId)
                && Objects.equals(id, that.id);
    }

    @Override
    public String toString() {
        // A null tenantId is written as "null", and the id part appears only when id is not null.
        StringBuilder builder = new StringBuilder().append(tenantId);
        if (id != null) {
            builder.append('#').append(id);
        }
        return builder.toString();
    }

    /**
     * This is the inverse of toString. StringUtils.split drops empty segments and anything after
     * the second is ignored, so "t1##a" and "t1#a#b" both give (t1, a). The value must contain at
     * least one character other than '#'.
     */
    public static CalculationJobDataChangeNotificationKey valueOf(final String value) {
        final String[] segments = StringUtils.split(value, '#');
        final String tenantId = segments[0];
        final String id = segments.length > 1 ? segments[1] : null;
        return new CalculationJobDataChangeNotificationKey(tenantId, id);
    }

}
