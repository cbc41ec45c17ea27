/*
 * Shared media type prefix strings for the microservice and its broker directory API; the private
 * constructor blocks instantiation.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Constants {
    private Constants() {}

    public static final String MICROSERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.usergroup";
    public static final String BROKER_SERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.usergroup.broker.directory";
}
