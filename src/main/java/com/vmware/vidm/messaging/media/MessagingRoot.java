/*
 * Root resource of the messaging REST API. It holds links to the other APIs instead of fields.
 * Each getter and setter pair goes through the inherited getUri and addUri with one link-relation
 * constant as the key, so every URI is stored and read under the same name. The getters are
 * @JsonIgnore, so the URIs appear in JSON only through the inherited link collection, not as
 * separate properties.
 */
package com.vmware.vidm.messaging.media;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.annotations.ApiModel;

import java.net.URI;

@ApiModel(description = "Represents the root node of the messaging REST API, with links to all the other APIs.")
public class MessagingRoot extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.messaging+json";

    /**
     * Link relation names are the keys under which the URIs are stored. Changing a value changes
     * the relation name that clients see and read.
     */
    public static final String HW_MESSAGING_CONSUMERS = "hw-messaging-consumers";
    public static final String HW_MESSAGING_TENANTS = "hw-messaging-tenants";
    public static final String HW_MESSAGING_GLOBAL_CONSUMERS = "hw-messaging-global-consumers";
    public static final String HW_MESSAGING_DESTINATIONS = "hw-messaging-destinations";
    public static final String HW_MESSAGING_GLOBAL_DESTINATIONS = "hw-messaging-global-destinations";
    public static final String HW_MESSAGING_ALL_OK = "hw-messaging-allOk";

    /**
     * Reads the href of the link stored under HW_MESSAGING_CONSUMERS, the same key that
     * setMessagingConsumersUri writes.
     */
    @JsonIgnore
    public URI getMessagingConsumersUri() {
        return getUri(HW_MESSAGING_CONSUMERS).getHref();
    }

    /**
     * Stores the URI as a link under the relation key; the other setters follow the same pattern
     * with their own constants.
     */
    public void setMessagingConsumersUri(URI uri) {
        addUri(HW_MESSAGING_CONSUMERS, uri);
    }

    @JsonIgnore
    public URI getMessagingGlobalConsumersUri() {
        return getUri(HW_MESSAGING_GLOBAL_CONSUMERS).getHref();
    }

    public void setMessagingGlobalConsumersUri(URI uri) {
        addUri(HW_MESSAGING_GLOBAL_CONSUMERS, uri);
    }

    @JsonIgnore
    public URI getMessagingDestinationsUri() {
        return getUri(HW_MESSAGING_DESTINATIONS).getHref();
    }

    public void setMessagingDestinationsUri(URI uri) {
        addUri(HW_MESSAGING_DESTINATIONS, uri);
    }

    @JsonIgnore
    public URI getMessagingGlobalDestinationsUri() {
        return getUri(HW_MESSAGING_GLOBAL_DESTINATIONS).getHref();
    }

    public void setMessagingGlobalDestinationsUri(URI uri) {
        addUri(HW_MESSAGING_GLOBAL_DESTINATIONS, uri);
    }

    @JsonIgnore
    public URI getMessagingAllOkUri() {
        return getUri(HW_MESSAGING_ALL_OK).getHref();
    }

    public void setMessagingAllOkUri(URI uri) {
        addUri(HW_MESSAGING_ALL_OK, uri);
    }

    @JsonIgnore
    public URI getMessagingTenantsUri() {
        return getUri(HW_MESSAGING_TENANTS).getHref();
    }

    public void setMessagingTenantsUri(URI uri) {
        addUri(HW_MESSAGING_TENANTS, uri);
    }

}
