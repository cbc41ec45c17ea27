/*
 * Maps each search DN to the identity group found under it, tagged with its own vendor media type.
 * Unlike the query media, it declares no validation constraint on the map, so a null or empty map
 * is accepted at this level. The fluent setter supports building the object in one expression.
 */
package com.vmware.vidm.usergroup.broker.connector.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.Objects;

@Schema(
        name = "LdapGroupsMedia",
        description = "Media type for mapping DN to identity group")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapGroupsMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE =
            "application/vnd.vmware.vidm.usergroup.ldapgroups+json";

    private Map<String, LdapIdentityGroup> identityGroups;

    @Schema(
            description = "Mapping of search DN to LdapIdentityGroup",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public Map<String, LdapIdentityGroup> getIdentityGroups() {
        return identityGroups;
    }

    public void setIdentityGroups(Map<String, LdapIdentityGroup> identityGroups) {
        this.identityGroups = identityGroups;
    }

    public LdapGroupsMedia withIdentityGroups(Map<String, LdapIdentityGroup> identityGroups) {
        setIdentityGroups(identityGroups);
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

        LdapGroupsMedia that = (LdapGroupsMedia) o;
        // LdapIdentityGroup declares no equals, so map values compare by identity, and two media
        // built from separate but identical group objects are not equal.
        return Objects.equals(identityGroups, that.identityGroups);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), identityGroups);
    }
}
