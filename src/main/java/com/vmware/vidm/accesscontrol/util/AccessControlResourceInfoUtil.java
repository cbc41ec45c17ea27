/*
 * Extracts one named variable from a request path by matching it against a Spring URI template.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;

import java.util.Map;
import java.util.Objects;

import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriTemplate;

public class AccessControlResourceInfoUtil {

    private AccessControlResourceInfoUtil() {
    }

    public static String getPathParamValue(ResourceRequest resourceRequest, String pathTemplate, String pathParam) {
        return getPathParamValue(resourceRequest.getPath(), pathTemplate, pathParam);
    }

    public static String getPathParamValue(String path, String pathTemplate, String pathParam) {
        UriTemplate uriTemplate = new UriTemplate(pathTemplate);
        // A leading slash is added so relative paths still match. Parsing also drops any query,
        // e.g. acs/x/7?y=1 becomes /acs/x/7 and yields id 7 for /acs/x/{id}.
        UriComponents uriComponents = UriComponentsBuilder.fromUriString(path.startsWith("/") ? path : "/"+ path).build();
        Map<String, String> pathVariables = uriTemplate.match(Objects.requireNonNull(uriComponents.getPath()));
        // Null when the path does not match the template.
        return pathVariables.get(pathParam);
    }

}
