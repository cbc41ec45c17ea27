package com.vmware.vidm.usergroup.sync.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as carried by sync, with named attributes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents a user object to be synced")
public class SyncUser implements SyncableEntity {

    private String version;

    private String externalId;

    private List<SyncAttribute> attributes;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Schema(description = "This retrieves the attributes of user")
    public List<SyncAttribute> getAttributes() {
        // Never returns null: a missing list is replaced by a stored empty one, so adding to the
        // result changes this user.
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        return attributes;
    }

    public void setAttributes(List<SyncAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    @JsonIgnore
    public String getId() {
        // Prefixes the class name, e.g. externalId "u1" gives "SyncUseru1".
        return getClass().getSimpleName() + externalId;
    }
}
