/*
 * Describes one auth type for JSON exchange: id, English name, SAML authentication context,
 * implementing service, implementation name, and the set of association types it needs. The full
 * constructor takes the association types as a JSON array string and parses it into a set. If
 * parsing fails, it logs the error and throws InvalidAuthTypeMetadataException. toAuthTypeTO then
 * turns that set into four boolean flags on an AuthTypeTO, one for each known association name.
 */
package com.vmware.vidm.amms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Schema(name = "AuthTypeMedia", description = "Represents an Auth Type")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class AuthTypeMedia extends AbstractMediaType {

    private static final Logger log = LoggerFactory.getLogger(AuthTypeMedia.class);

    public static final String MEDIA_TYPE = Constants.AMMS_MEDIA_TYPE_BASE_NAME + ".auth.type+json";

    /**
     * These strings are matched exactly against requiredAssociationTypes in toAuthTypeTO, so a
     * value such as "Network" would not set the network flag.
     */
    private static final String NETWORK_ASSOCIATION = "network";
    private static final String DIRECTORY_ASSOCIATION = "directory";
    private static final String EAS_ASSOCIATION = "eas";
    private static final String EKS_ASSOCIATION = "eks";
    /**
     * Static and shared by all instances; used only by the constructor to parse the association
     * types string.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Schema(description = "ID of the auth type.", required = true)
    private UUID id;

    @Schema(description = "Auth Type Name in English.")
    private String name;

    @Schema(description = "SAML AuthN context associated with this AuthType.")
    private String samlAuthnContext;

    @Schema(description = "Name of vidm service that implements/supports this AuthType.")
    private String service;

    @Schema(description = "Name of implementation for this AuthType.")
    private String implementation;

    @Schema(description = "Json representation of list of associationTypes.")
    private Set<String> requiredAssociationTypes;

    public AuthTypeMedia() {
    }

    /**
     * requiredAssociationTypes must be JSON text; for example ["directory","network"] becomes a
     * two-element set. The other fields are assigned before parsing, but a parse failure throws,
     * so the caller never receives a partly built object.
     */
    public AuthTypeMedia(UUID id, String name, String samlAuthnContext,
                         String service, String implementation,
                         String requiredAssociationTypes) {
        this.id = id;
        this.name = name;
        this.samlAuthnContext = samlAuthnContext;
        this.service = service;
        this.implementation = implementation;
        try {
            this.requiredAssociationTypes = (Set<String>) objectMapper.readValue(requiredAssociationTypes, Set.class);
        } catch (Exception e) {
            log.error("Exception occurred when reading association types for auth type: {}", id, e);
            throw new InvalidAuthTypeMetadataException(e.getMessage());
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSamlAuthnContext() {
        return samlAuthnContext;
    }

    public void setSamlAuthnContext(String samlAuthnContext) {
        this.samlAuthnContext = samlAuthnContext;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public Set<String> getRequiredAssociationTypes() {
        return requiredAssociationTypes;
    }

    public void setRequiredAssociationTypes(Set<String> requiredAssociationTypes) {
        this.requiredAssociationTypes = requiredAssociationTypes;
    }

    /**
     * Copies the scalar fields and sets each flag by checking set membership. With
     * {"directory","eks"}, the directory and EKS flags become true and the network and EAS flags
     * false.
     */
    public AuthTypeTO toAuthTypeTO() {
        AuthTypeTO authTypeTO = new AuthTypeTO();
        authTypeTO.setId(this.id);
        authTypeTO.setName(this.name);
        authTypeTO.setSamlAuthnContext(this.samlAuthnContext);
        authTypeTO.setService(this.service);
        authTypeTO.setImplementation(this.implementation);
        // When the set is null no flag setter runs, so the flags keep whatever value a new
        // AuthTypeTO starts with.
        if (this.requiredAssociationTypes != null) {
            authTypeTO.setDirectoryRequired(this.requiredAssociationTypes.contains(DIRECTORY_ASSOCIATION));
            authTypeTO.setNetworkRequired(this.requiredAssociationTypes.contains(NETWORK_ASSOCIATION));
            authTypeTO.setEasRequired(this.requiredAssociationTypes.contains(EAS_ASSOCIATION));
            authTypeTO.setEksRequired(this.requiredAssociationTypes.contains(EKS_ASSOCIATION));
        }
        return authTypeTO;
    }
}
