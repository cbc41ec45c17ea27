/*
 * Enum of the two kinds of user-to-group membership, with a case-insensitive parser from text.
 */
package com.vmware.vidm.usergroup.sync.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents the directness between a user and the group/role the user belongs to.")
public enum MembershipDirectness {
    DIRECT, INDIRECT;

    /**
     * Compares the input with each constant's name, ignoring case, so "direct" or "Direct" yields
     * DIRECT. Any other input, including null, falls out of the loop and throws
     * IllegalArgumentException with no message.
     */
    public static MembershipDirectness enumOf(String s) {
        for (MembershipDirectness membershipDirectness : MembershipDirectness.values()) {
            if (membershipDirectness.toString()
                    .equalsIgnoreCase(s)) {
                return membershipDirectness;
            }
        }
        throw new IllegalArgumentException();
    }
}
