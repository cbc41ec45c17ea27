/*
 * Carries one directory over the API: identity, name, type, domains, version and two flags,
 * serialized as JSON through its getters and setters. Validation annotations sit on the getters,
 * so the rules apply to the values read back from the object. The directory link is stored in the
 * base class's named-link mechanism under the relation "directory" and is read back by the same
 * name. Unknown JSON fields are ignored on input.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.net.URI;
import java.util.Set;
import java.util.UUID;

@Schema(name = "DirectoryMedia", description = "Represents a Directory")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryMedia extends AbstractMediaType {
    public enum DirectoryType {
        PROVISIONED,
        JIT
    }

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.directory+json";

    private static final String DIRECTORY_RELATION = "directory";

    private UUID id;
    private String name;
    /**
     * Stays PROVISIONED when built by the no-argument constructor or from JSON without a type; the
     * other constructors overwrite it with whatever is passed, including null.
     */
    private DirectoryType type = DirectoryType.PROVISIONED;
    private Set<DomainTO> domains;
    /**
     * Filled only through setVersion; no constructor sets it.
     */
    private Long version;
    /**
     * False unless passed to one of the constructors that take it, or set explicitly.
     */
    private boolean dynamicDomainSupported;
    // Marked for deletion property
    private boolean markedForDeletion;

    public DirectoryMedia() {
        // Required for JSON deserialization
    }

    /**
     * Delegates to the id-less constructor, then assigns the id, so dynamicDomainSupported stays
     * false.
     */
    public DirectoryMedia(UUID id, String name, DirectoryType type, Set<DomainTO> domains) {
        this(name, type, domains);
        this.id = id;
    }

    public DirectoryMedia(String name, DirectoryType type, Set<DomainTO> domains) {
        this.name = name;
        this.type = type;
        this.domains = domains;
    }

    /**
     * Follows the same pattern as the four-argument form, but also sets dynamicDomainSupported
     * through the matching constructor.
     */
    public DirectoryMedia(UUID id, String name, DirectoryType type, Set<DomainTO> domains, boolean dynamicDomainSupported) {
        this(name, type, domains, dynamicDomainSupported);
        this.id = id;
    }

    public DirectoryMedia(String name, DirectoryType type, Set<DomainTO> domains, boolean dynamicDomainSupported) {
        this.name = name;
        this.type = type;
        this.domains = domains;
        this.dynamicDomainSupported = dynamicDomainSupported;
    }

    /**
     * Registers the link under the directory relation and returns this instance so calls can
     * chain.
     */
    public DirectoryMedia withDirectoryUri(URI directoryUri) {
        addUri(DIRECTORY_RELATION, directoryUri);
        return this;
    }

    /**
     * Excluded from JSON; reads the href of the link stored under the same relation name that
     * withDirectoryUri writes.
     */
    @JsonIgnore
    public URI getDirectoryUri() {
        return getUri(DIRECTORY_RELATION).getHref();
    }

    @Schema(description = "Uniquely identifies the directory")
    public UUID getId() {
        return id;
    }

    @Schema(description = "User provided directory name. This must be unique.", requiredMode = Schema.RequiredMode.REQUIRED)
    @FriendlyNameConstraint(max = 128, message = "broker.directory.name.invalid")
    public String getName() {
        return name;
    }

    @Schema(description = "Type of directory", requiredMode = Schema.RequiredMode.REQUIRED, defaultValue = "PROVISIONED")
    public DirectoryType getType() {
        return type;
    }

    @Schema(description = "List of directory domains. Should be empty for Dynamic Domain Directory. Otherwise, should not be empty.", requiredMode = Schema.RequiredMode.REQUIRED)
    public Set<@Valid DomainTO> getDomains() {
        return domains;
    }

    @Schema(description = "Directory version. Used for protection against concurrent modification by another "
                          + "user. Client must send back same value when updating directory.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public Long getVersion() {
        return version;
    }

    @Schema(description = "The directory will not restrict the value of domain field for users and groups.",
            defaultValue = "false")
    public boolean getDynamicDomainSupported() {
        return dynamicDomainSupported;
    }

    @Schema(description = "The directory is marked for deletion and it will be deleted soon.", defaultValue = "false",
            accessMode = Schema.AccessMode.READ_ONLY)
    public boolean getMarkedForDeletion() {
        return markedForDeletion;
    }
    /**
     * Settable here even though the schema marks the property read-only.
     */
    public void setMarkedForDeletion(boolean markedForDeletion) {
        this.markedForDeletion = markedForDeletion;
    }

    public void setId(UUID id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setType(DirectoryType type) {
        this.type = type;
    }
    public void setDomains(Set<DomainTO> domains) {
        this.domains = domains;
    }
    public void setVersion(Long version) {
        this.version = version;
    }
    public void setDynamicDomainSupported(boolean dynamicDomainSupported) {
        this.dynamicDomainSupported = dynamicDomainSupported;
    }
}
