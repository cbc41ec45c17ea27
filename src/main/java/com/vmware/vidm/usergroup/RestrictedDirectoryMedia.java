/*
 * Directory representation under a separate media type; it adds no fields and takes all
 * properties, links and validation from DirectoryMedia.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;
import java.util.UUID;

@Schema(name = "RestrictedDirectoryMedia", description = "Represents a Restricted Directory")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestrictedDirectoryMedia extends DirectoryMedia {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.directory.restricted+json";

    public RestrictedDirectoryMedia() {
        // Required for JSON deserialization
    }

    /**
     * Passes straight to the four-argument parent constructor, so dynamicDomainSupported stays
     * false.
     */
    public RestrictedDirectoryMedia(UUID id, String name, DirectoryType type, Set<DomainTO> domains) {
        super(id, name, type, domains);
    }
}
