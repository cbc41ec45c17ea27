/*
 * Carries an auth type's id plus its names and descriptions keyed by locale, for JSON exchange.
 * Jackson skips unknown incoming properties, and NON_EMPTY leaves null or empty values, such as an
 * empty map, out of the output. Instances are plain holders. The no-argument constructor and the
 * setters let fields be filled one by one, and the three-argument constructor fills all of them at
 * once. The getters return the stored map references themselves.
 */
package com.vmware.vidm.amms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Schema(name = "AuthTypeDisplayDetailsTO", description = "Represents the Display Details and its localizations for an Auth Type")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class AuthTypeDisplayDetailsTO extends AbstractMediaType {

    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(AuthTypeDisplayDetailsTO.class);

    /**
     * Holds the same string as AuthTypeMedia.MEDIA_TYPE, so both types are published under one
     * media type name.
     */
    public static final String MEDIA_TYPE = Constants.AMMS_MEDIA_TYPE_BASE_NAME + ".auth.type+json";

    private static final String NETWORK_ASSOCIATION = "network";
    private static final String DIRECTORY_ASSOCIATION = "directory";
    private static final String EAS_ASSOCIATION = "eas";
    private static final String EKS_ASSOCIATION = "eks";
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Schema(description = "ID of the auth type.", required = true)
    private UUID id;

    /**
     * Keys are locale strings and values are the translated text; a null or empty map is left out
     * of serialized JSON because of NON_EMPTY.
     */
    @Schema(description = "Auth Type names in various languages with the map key being the locale and the map value being the translated value")
    private Map<String, String> localizedNames;

    @Schema(description = "Auth Type descriptions in various languages with the map key being the locale and the map value being the translated value")
    private Map<String, String> localizedDescriptions;

    public AuthTypeDisplayDetailsTO() { }

    /**
     * Stores the given maps by reference, so later changes the caller makes to them show through
     * this object.
     */
    public AuthTypeDisplayDetailsTO(UUID id, Map<String, String> localizedNames, Map<String, String> localizedDescriptions) {
        this.id = id;
        this.localizedNames = localizedNames;
        this.localizedDescriptions = localizedDescriptions;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Map<String, String> getLocalizedNames() {
        return localizedNames;
    }

    public void setLocalizedNames(Map<String, String> localizedNames) {
        this.localizedNames = localizedNames;
    }

    public Map<String, String> getLocalizedDescriptions() {
        return localizedDescriptions;
    }

    public void setLocalizedDescriptions(Map<String, String> localizedDescriptions) {
        this.localizedDescriptions = localizedDescriptions;
    }
}
