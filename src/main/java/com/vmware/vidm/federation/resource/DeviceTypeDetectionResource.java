/*
 * Receives the device type that a detection form posts during login and feeds it into the login
 * flow. The renderer parses the posted form, then the tenant alias is resolved and the tenant is
 * validated. Next the request context is built, and the login event service processes the detected
 * type for the given login context id. The resulting login response goes to the shared response
 * handler, which redirects or renders another page. Any failure along the chain is handed to the
 * routing context's failure handling.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.ui.DeviceDetectionFormRenderer;
import com.vmware.vidm.common.ui.model.DeviceDetectionFormSubmitData;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.ruleset.model.DeviceType;
import com.vmware.vidm.federation.validations.RelayStateConstraint;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * CSRF checks are turned off for this form post, while token validation stays on.
 */
@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Path("/federation/auth/login/input/devicetype")
@Tag(name = "devicedetection", description = "Device detection endpoint for iOS and iPad")
@Validated
public class DeviceTypeDetectionResource extends AbstractLoginResource {

    private static final Logger log = LoggerFactory.getLogger(DeviceTypeDetectionResource.class);

    /**
     * Form field names bound by the FormParam annotations on processDeviceType; renaming them
     * changes what the posted form must send.
     */
    public static final String PARAM_LOGIN_CONTEXT_ID = "contextId";
    public static final String PARAM_DEVICE_TYPE = "deviceType";

    @Autowired
    private DeviceDetectionFormRenderer deviceDetectionFormRenderer;

    @POST
    @Operation(summary = "Endpoint to post device type detection response")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @ResponseTimeMonitored(apiUseCase = "login")
    @Trace(useCase = "login")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "302", description = "Continue login process and redirects to a certain URL when succeeds or fails"),
            @ApiResponse(responseCode = "200", description = "If requires more info during the login process") })

    public CompletableFuture<Void> processDeviceType(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @EnumConstraint(enumClass = DeviceDetectionFormSubmitData.DetectedDeviceType.class, message = "invalid.login.param") @FormParam(PARAM_DEVICE_TYPE) String deviceType,
            @RelayStateConstraint @FormParam(PARAM_LOGIN_CONTEXT_ID) String contextId) {
        // Runs synchronously on the calling thread, before alias resolution and before any
        // asynchronous stage starts.
        deviceDetectionFormRenderer.parse(routingContext);
        log.info("Device detection with loginContextId {}, and detected device type {}", contextId, deviceType);
        // The alias is resolved once, up front, so the same resolved id is used both for tenant
        // validation and for the login event call.
        final String resolvedTenantId = getTenantIdByAlias(tenantId);
        // The raw form string is converted to a device type only when the login event call is
        // made, after the tenant has been validated and the request context is available.
        return tenantValidationService.validateTenant(resolvedTenantId)
                .thenComposeAsync(n -> getRequestContext(routingContext), executor)
                .thenComposeAsync(requestContext ->
                        loginEventService.processDeviceTypeResponse(resolvedTenantId, requestContext, contextId, getDeviceType(deviceType)), executor)
                .thenComposeAsync((loginResponse)
                        -> loginResponseHandler.handle(routingContext, loginResponse), executor)
                .exceptionally((exception) -> {
                    // Passing the exception to Vert.x failure handling and returning null lets the
                    // returned future complete normally, leaving the error response to the
                    // router's failure handlers.
                    routingContext.fail(exception);
                    return null;
                });
    }

    /**
     * Matches the form value against the detected-type names without regard to case. For example,
     * "ios" gives IOS and "IPad" gives IPAD. Any other value, including null, gives UNKNOWN,
     * because equalsIgnoreCase returns false for null.
     */
    private DeviceType getDeviceType(String deviceType) {
        if (DeviceDetectionFormSubmitData.DetectedDeviceType.IOS.name().equalsIgnoreCase(deviceType)) {
            return DeviceType.IOS;
        } else if (DeviceDetectionFormSubmitData.DetectedDeviceType.IPAD.name().equalsIgnoreCase(deviceType)) {
            return DeviceType.IPAD;
        } else {
            return DeviceType.UNKNOWN;
        }
    }
}
