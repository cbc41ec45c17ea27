/*
 * Holds three lockout numbers (allowed attempts, attempt interval and unlock interval) as an
 * immutable media type with value semantics. Bounds are declared with Bean Validation annotations.
 * Equality, hashing and the text form are all computed by reflection over the fields.
 */
package com.vmware.vidm.password.rest.media;

import com.vmware.vidm.common.media.AbstractMediaType;

import javax.validation.constraints.Min;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlRootElement(namespace = "http://www.vmware.com/hws/v2.0")
@XmlType(namespace = "http://www.vmware.com/hws/v2.0")
public class PasswordLockoutConfig extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.password.lockout+json";

    /**
     * Checked only when a validator runs on the object, because the constructor accepts any int.
     * For example, (5, 0, 0) constructs fine but fails the unlockInterval minimum of 1 once
     * validated.
     */
    @Min(0)
    private int numAttempts;
    @Min(0)
    private int attemptInterval;
    @Min(1)
    private int unlockInterval;

    /**
     * Hidden default constructor
     */
    private PasswordLockoutConfig() {
    }

    public PasswordLockoutConfig(int numAttempts, int attemptInterval, int unlockInterval) {
        this.numAttempts = numAttempts;
        this.attemptInterval = attemptInterval;
        this.unlockInterval = unlockInterval;
    }

    public int getNumAttempts() {
        return numAttempts;
    }

    public int getAttemptInterval() {
        return attemptInterval;
    }

    public int getUnlockInterval() {
        return unlockInterval;
    }

    @Override
    public boolean equals(Object other) {
        // Compares non-static, non-transient fields found by reflection, including those declared
        // in superclasses. Returns false for null or an unrelated class.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        // Uses the same reflective field set as equals, so equal configs get equal hash codes.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
