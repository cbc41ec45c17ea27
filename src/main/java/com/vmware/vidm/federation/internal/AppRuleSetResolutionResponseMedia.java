/*
 * Response body that wraps the list of AppRuleSetResolutionTO results for an app rule-set request.
 * It is built with the implicit public constructor followed by withRuleSetResolutions, and read
 * back through getResolutions.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "AppRuleSetResolutionResponse", description = "Represents App RuleSet resolution response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppRuleSetResolutionResponseMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.apps.ruleset.resolution.response+json";

    /**
     * Null until withRuleSetResolutions is called, and then holds the given list by reference.
     */
    private List<AppRuleSetResolutionTO> resolutions;

    public AppRuleSetResolutionResponseMedia withRuleSetResolutions(List<AppRuleSetResolutionTO> ruleSetResolutions) {
        this.resolutions = ruleSetResolutions;
        return this;
    }

    public List<AppRuleSetResolutionTO> getResolutions() {
        return resolutions;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
