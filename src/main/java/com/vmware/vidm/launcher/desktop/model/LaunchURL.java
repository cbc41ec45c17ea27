package com.vmware.vidm.launcher.desktop.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

// Params requiered for the launch of the resoure.
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LaunchURL {

    // Type of launch that needs to be done by the client.
    private LaunchResponseType launchContext;

    // URL that needs to be launched.
    private String             url;

    // Handler to use for the URL.
    private URLHandler         urlHandler;

    // Optional query parameters required to launch the URL.
    private Map<String, Object>     queryParams;

    public LaunchResponseType getLaunchContext() {
        return launchContext;
    }

    public void setLaunchContext(LaunchResponseType launchContext) {
        this.launchContext = launchContext;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public URLHandler getUrlHandler() {
        return urlHandler;
    }

    public void setUrlHandler(URLHandler urlHandler) {
        this.urlHandler = urlHandler;
    }

    /**
     * Returns the stored map itself, which may be null. Because of NON_NULL, a null map is left
     * out of the JSON, but an empty map is still written.
     */
    public Map<String, Object> getQueryParams() {
        return queryParams;
    }

    /**
     * Keeps the given map reference as is, without copying it.
     */
    public void setQueryParams(Map<String, Object> queryParams) {
        this.queryParams = queryParams;
    }

}
