/*
 * Transfer object for basic-auth callback credentials: plain getters and setters for a user name
 * and password, with Swagger annotations on the getters that describe them in the API model.
 */
package com.vmware.vidm.messaging.media;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * HTTP basic authentication with a user name and password on the consumer's callback.
 */
@ApiModel(value = "BasicAuthMetadata", description = "Basic authentication (user name and password) to access the callback.")
public class BasicAuthMetadataTO extends AuthMetadataTO {

    /**
     * SSLBasicAuthMetadataTO inherits both properties unchanged and adds no fields.
     */
    private String username;
    private String password;

    @ApiModelProperty(value = "User name")
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @ApiModelProperty(value = "Password")
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
