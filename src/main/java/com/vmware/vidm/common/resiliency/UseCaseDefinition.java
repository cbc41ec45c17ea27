package com.vmware.vidm.common.resiliency;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The definition of a use case.
 * A use case has a name, a scope and is either node-level or cluster-level.
 */
public class UseCaseDefinition {
    /**
     * Use case name.
     */
    private String name;
    /**
     * Use case {@link UseCaseScope}.
     */
    private UseCaseScope scope;
    /**
     * Define if use case is tracked at the node level or accumulated across the cluster.
     */
    private boolean isNodeLevel;

    /**
     * Default use case is cluster-level.
     *
     * @param name  use case name.
     * @param scope use case scope.
     */
    public UseCaseDefinition(String name, UseCaseScope scope) {
        // Cluster-level is the default, so counts are accumulated across the cluster rather than
        // per node.
        this(name, scope, false);
    }

    /**
     * Used case with explicit definition of being node-level.
     *
     * @param name        use case name.
     * @param scope       use case scope.
     * @param isNodeLevel use case node-level or not.
     */
    public UseCaseDefinition(String name, UseCaseScope scope, boolean isNodeLevel) {
        this.name = name;
        this.scope = scope;
        this.isNodeLevel = isNodeLevel;
    }

    /**
     * Getter.
     */
    public String getName() {
        return name;
    }

    /**
     * Getter.
     */
    public UseCaseScope getScope() {
        return scope;
    }

    /**
     * Getter.
     */
    public boolean isNodeLevel() {
        return isNodeLevel;
    }

    @Override
    public int hashCode() {
        // Uses scope.toString(), which includes the scope flags, so a null scope throws
        // NullPointerException here. Hashes stay consistent with equals, since equal scopes give
        // equal strings.
        return new HashCodeBuilder(17, 37)
                .append(name)
                .append(scope.toString())
                .append(isNodeLevel)
                .hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Compares name, scope and isNodeLevel field by field, so definitions that differ only in
        // node level are not equal.
        return EqualsBuilder.reflectionEquals(this, obj);
    }
}
