/*
 * Transfer object for one domain, an optional UUID plus a name, used inside DirectoryMedia's
 * domain set. Jackson fills it through the no-argument constructor and the setters.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.validations.DomainConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

@Schema(name = "Domain", description = "Represents a domain")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DomainTO {
    private UUID id;
    private String name;

    public DomainTO() {
        // Required for JSON deserialization
    }

    /**
     * Leaves id null; only the two-argument form sets both fields.
     */
    public DomainTO(String name) {
        this.name = name;
    }

    public DomainTO(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Schema(description = "Uniquely identifies the domain", accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getId() {
        return id;
    }

    @Schema(description = "Domain name")
    @DomainConstraint(max = 100, message = "domain.name.invalid")
    public String getName() {
        return name;
    }

    public void setId(UUID id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }

}
