/*
 * Request body listing the base DNs in which to search for users, identified by its vendor media
 * type. Validation rejects a null or empty list and, through the type-use @NotBlank, any blank
 * entry, both with the same message key. Equality and hash combine the superclass's state with
 * searchDns, so two queries match only when their lists are equal.
 */
package com.vmware.vidm.usergroup.broker.connector.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Objects;

@Schema(name = "LdapUserQueryMedia", description = "Media type for querying users in directory.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapUserQueryMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapuserquery+json";
    public static final String SEARCH_DNS_REQUIRED_MESSAGE = "user.searchDns.required";

    @Schema(
            description = "List of DN's to search users",
            example = "[\"DC=corp,DC=example\"]")
    @NotEmpty(message = SEARCH_DNS_REQUIRED_MESSAGE)
    @Valid
    private List<@NotBlank(message = SEARCH_DNS_REQUIRED_MESSAGE) String> searchDns;

    public List<String> getSearchDns() {
        return searchDns;
    }

    public void setSearchDns(List<String> searchDns) {
        this.searchDns = searchDns;
    }

    /**
     * Fluent form of the setter: it stores the given list as is and returns this for chaining.
     */
    public LdapUserQueryMedia withSearchDns(final List<String> searchDns) {
        setSearchDns(searchDns);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Exact class comparison rather than instanceof, so an instance of any subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Lets AbstractMediaType compare whatever state it holds before searchDns is compared.
        if (!super.equals(o)) {
            return false;
        }

        LdapUserQueryMedia that = (LdapUserQueryMedia) o;
        return Objects.equals(searchDns, that.searchDns);
    }

    @Override
    public int hashCode() {
        // Mixes in super.hashCode() so objects that pass both equality checks also hash alike.
        return Objects.hash(super.hashCode(), searchDns);
    }
}
