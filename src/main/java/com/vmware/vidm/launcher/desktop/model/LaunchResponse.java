/*
 * Holds the outcome of launching an entitled resource: its UUID, type and name, and the LaunchURL
 * entries a client uses to start it. It is filled either by the four-argument constructor or by
 * the no-argument constructor followed by setters. The @Nonnull marks on three setters only state
 * a contract and add no runtime check.
 */
package com.vmware.vidm.launcher.desktop.model;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * POJO class to hold the launch response.
 *
 */
public class LaunchResponse {

    // GUID of the entitled resource.
    private UUID     resourceUUID;

    // Type of the entitled resource.
    private String   resourceType;

    private String resourceName;

    public LaunchResponse() {}

    /**
     * Stores the list reference as given, so later changes to the caller's list show through
     * getLaunchURLs.
     */
    public LaunchResponse(UUID resourceUUID, String resourceType, String resourceName, List<LaunchURL> launchURLs) {
        this.resourceUUID = resourceUUID;
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        this.launchURLs = launchURLs;
    }

    public UUID getResourceUUID() {
        return resourceUUID;
    }

    public void setResourceUUID(@Nonnull UUID resourceUUID) {
        this.resourceUUID = resourceUUID;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(@Nonnull String resourceType) {
        this.resourceType = resourceType;
    }

    public List<LaunchURL> getLaunchURLs() {
        return launchURLs;
    }

    public void setLaunchURLs(@Nonnull List<LaunchURL> launchURLs) {
        this.launchURLs = launchURLs;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    // URLs used to launch the resource.
    private List<LaunchURL>     launchURLs;

}
