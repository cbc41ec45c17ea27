/*
 * Wraps the list of per-resource rule-set resolutions returned for an app rule-set request.
 */
package com.vmware.vidm.federation.login;

import java.util.List;

public class AppRulesetResolveResponse {

    private final List<AppRuleSetResolution> resolutions;

    public AppRulesetResolveResponse(List<AppRuleSetResolution> resolutions) {
        this.resolutions = resolutions;
    }

    public List<AppRuleSetResolution> getResolutions() {
        return resolutions;
    }

}
