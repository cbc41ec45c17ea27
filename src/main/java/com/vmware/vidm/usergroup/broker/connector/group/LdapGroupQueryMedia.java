/*
 * Request body naming the directory DNs under which groups are to be searched, identified by its
 * own vendor media type string. Bean validation on the getter requires a non-empty list in which
 * every entry is non-blank, and both failures report the same message key. The fluent setter lets
 * callers build and pass the object in one expression, and equality adds the DN list to whatever
 * the parent type compares.
 */
package com.vmware.vidm.usergroup.broker.connector.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Objects;

@Schema(
        name = "LdapGroupQueryMedia",
        description = "Media type for querying groups in Ldap directory.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapGroupQueryMedia extends AbstractMediaType {

    /**
     * Message key, not display text; it is shared by the list-level and element-level constraints,
     * so a null list, an empty list and a list like ["  "] all yield the same error.
     */
    public static final String SEARCH_DNS_REQUIRED_MESSAGE = "group.searchDns.required";
    public static final String MEDIA_TYPE =
            "application/vnd.vmware.vidm.usergroup.ldapgroupquery+json";

    private List<String> searchDns;

    @Schema(
            description = "List of DN's to search groups",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "[\"DC=corp,DC=example\"]")
    @NotEmpty(message = SEARCH_DNS_REQUIRED_MESSAGE)
    public List<@Valid @NotBlank(message = SEARCH_DNS_REQUIRED_MESSAGE) String> getSearchDns() {
        return searchDns;
    }

    public void setSearchDns(List<String> searchDns) {
        this.searchDns = searchDns;
    }

    public LdapGroupQueryMedia withSearchDns(List<String> searchDns) {
        setSearchDns(searchDns);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        LdapGroupQueryMedia that = (LdapGroupQueryMedia) o;
        return Objects.equals(searchDns, that.searchDns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), searchDns);
    }
}
