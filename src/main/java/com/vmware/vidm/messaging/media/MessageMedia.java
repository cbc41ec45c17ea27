/*
 * JSON resource for one message published to a destination. The body travels as a JSON string, and
 * type names the media type used to deserialize it. Each property has a plain setter for
 * deserialization and a with-method that returns this for chained construction. The class stores
 * every value as given, without validating it.
 */
package com.vmware.vidm.messaging.media;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Map;

@ApiModel(value = "Message", description = "A message to be published to a destination and then can be sent to a consumer.")
public class MessageMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.messaging.message+json";

    /**
     * Media type name of the body's content; the body is read against this type.
     */
    private String type;
    /**
     * Seconds, per the property description: 0 means the maximum lifetime and a negative value is
     * invalid. No check is made here, so a setter accepts any long.
     */
    private long expiration;
    private Date timestamp;
    /**
     * Extra name-value pairs sent with the message; the map is stored by reference.
     */
    private Map<String, String> properties;
    /**
     * The payload already serialized as a JSON string of the media type given in type, not a
     * nested object.
     */
    private String body;

    @ApiModelProperty(value = "MediaType to de-serialize the body of the message")
    public String getType() {
        return type;
    }

    @ApiModelProperty(
            value = "Expiration time for the message in seconds, 0 being the maximum expiration time. Negative value will be considered invalid")
    public long getExpiration() {
        return expiration;
    }

    @ApiModelProperty(value = "Additional message properties represented as name-value pairs")
    public Map<String, String> getProperties() {
        return properties;
    }

    @ApiModelProperty(value = "Body of the message as a JSON-serialized string of the specified message media type")
    public String getBody() {
        return body;
    }

    @ApiModelProperty(value = "When the message was created")
    public Date getTimestamp() {
        return timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public MessageMedia withType(String type) {
        this.type = type;
        return this;
    }

    public MessageMedia withExpiration(long expiration) {
        this.expiration = expiration;
        return this;
    }

    public MessageMedia withTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public MessageMedia withProperties(Map<String, String> properties) {
        this.properties = properties;
        return this;
    }

    public MessageMedia withBody(String body) {
        this.body = body;
        return this;
    }
}
