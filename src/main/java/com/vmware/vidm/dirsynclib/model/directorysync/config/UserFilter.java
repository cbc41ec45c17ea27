package com.vmware.vidm.dirsynclib.model.directorysync.config;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A data model class to represent the LDAP filter attribute and corresponding regex value to exclude the entity during
 * directory sync.
 */
public class UserFilter {
    /**
     * Both fields are null until set. UserQueryConfig.getUserAttributes adds testAttribute to the
     * fetched names, so a filtered attribute is read even when it is not mapped.
     */
    private String testAttribute;
    private String matchPattern;

    public String getTestAttribute() {
        return testAttribute;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public void setTestAttribute(String testAttribute) {
        this.testAttribute = testAttribute;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("testAttribute", testAttribute)
                .append("matchPattern", matchPattern)
                .toString();
    }
}
