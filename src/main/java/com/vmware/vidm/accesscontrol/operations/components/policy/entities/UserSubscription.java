/*
 * Holds a single integer subscription id, set only by the public constructor since no setter is
 * declared; unknown JSON properties are skipped on deserialization instead of failing.
 */
package com.vmware.vidm.accesscontrol.operations.components.policy.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSubscription {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.user.subscription+json";

    private int subscriptionId;

    /** for Jackson **/
    protected UserSubscription() {}

    public UserSubscription(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }
}
