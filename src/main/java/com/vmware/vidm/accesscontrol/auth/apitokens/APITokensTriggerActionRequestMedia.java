/*
 * Request body type for the trigger-action call; it adds no fields, so the body carries only what
 * AbstractMediaType defines.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Request media for API Tokens.")
public class APITokensTriggerActionRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.trigger.action.request+json";

}
