/*
 * Renders the device-detection form without branding and reads its submitted contextId and
 * deviceType back into a DeviceDetectionFormSubmitData. render shows the form, and parse handles
 * the later post of that form.
 */
package com.vmware.vidm.common.ui;

import com.vmware.vidm.common.ui.model.DeviceDetectionFormSubmitData;
import com.vmware.vidm.common.ui.model.FormSubmitData;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

/**
 * Renders a device detection form. On submit the form carries two fields
 * 1. {@code contextId}
 * 2. {@code deviceType}
 */
public class DeviceDetectionFormRenderer extends
   FreemarkerTemplateRenderer<FormSubmitData> {

   static final String DEVICE_DETECTION_FORM_DATA_KEY = "uiDeviceDetectionFormData";
   static final String TEMPLATE_NAME = "device-detection-form/device-detection-form.ftl";

   /**
    * These field names must match the inputs in device-detection-form.ftl, or parse gets null
    * values.
    */
   static final String CONTEXT_ID = "contextId";
   static final String DEVICE_TYPE = "deviceType";

   public DeviceDetectionFormRenderer() {
      // Passing false means branding is not needed for this form.
      super(TEMPLATE_NAME, DEVICE_DETECTION_FORM_DATA_KEY, false);
   }

   public CompletableFuture<Void> render(final RoutingContext routingContext, final FormSubmitData data) {
      return renderTemplate(routingContext, data);
   }

   /**
    * The request path is kept with the fields. A missing field reaches the submit data as null
    * because Vert.x returns null for an absent form attribute.
    */
   public DeviceDetectionFormSubmitData parse(final RoutingContext routingContext) {
      final HttpServerRequest request = routingContext.request();
      return new DeviceDetectionFormSubmitData(request.path(), request.getFormAttribute(CONTEXT_ID),
         request.getFormAttribute(DEVICE_TYPE));
   }
}
