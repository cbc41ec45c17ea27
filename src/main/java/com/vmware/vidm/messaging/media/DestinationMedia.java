/*
 * JSON resource that describes a messaging destination: its name, the media types it carries, its
 * distribution model, durability, default message lifetime and whether it is per-tenant. The
 * getters and setters expose the properties as a bean. The with-methods assign the same fields and
 * return this, so a destination can be built in one chained expression.
 */
package com.vmware.vidm.messaging.media;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "Destination", description = "Represents a messaging destination.")
public class DestinationMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.messaging.destination+json";

    private String name;
    /**
     * Media type names of the messages this destination accepts or returns; the list is stored as
     * given.
     */
    private List<String> mediaTypes;
    private String distributionModel;
    /**
     * The primitive fields default to false or 0 when never set, so an omitted durable flag means
     * non-durable.
     */
    private boolean durable;
    /**
     * Milliseconds, per the property description. MessageMedia's own expiration is documented in
     * seconds, so the two fields use different units.
     */
    private long expiration;
    /**
     * perTenant has a getter but no plain setter; in this class only withPerTenant assigns it.
     */
    private boolean perTenant;

    @ApiModelProperty(value = "Name of the destination")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ApiModelProperty(value = "The list of media types of messages that can be sent/retrieved from this destination")
    public List<String> getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaTypes(List<String> mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    @ApiModelProperty(value = "Distribution model of the destination, which determines the characteristics of the destination")
    public String getDistributionModel() {
        return distributionModel;
    }

    public void setDistributionModel(String distributionModel) {
        this.distributionModel = distributionModel;
    }

    @ApiModelProperty(value = "Should the messages be persisted until processed to ensure none are lost")
    public boolean isDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    @ApiModelProperty(value = "The default ttl in milliseconds for messages published to this destination")
    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    @ApiModelProperty(value = "If this destination is to be per-tenant")
    public boolean isPerTenant() {
        return perTenant;
    }

    /**
     * Each with-method mirrors a setter and returns this for chaining.
     */
    public DestinationMedia withName(String name) {
        this.name = name;
        return this;
    }

    public DestinationMedia withMediaTypes(List<String> mediaTypes) {
        this.mediaTypes = mediaTypes;
        return this;
    }

    public DestinationMedia withDistributionModel(String distributionModel) {
        this.distributionModel = distributionModel;
        return this;
    }

    public DestinationMedia withDurable(boolean durable) {
        this.durable = durable;
        return this;
    }

    public DestinationMedia withExpiration(long expiration) {
        this.expiration = expiration;
        return this;
    }

    public DestinationMedia withPerTenant(boolean perTenant) {
        this.perTenant = perTenant;
        return this;
    }
}
