/*
 * Checks the resource information built for a federation login request: the resource name is
 * "vrn:fed:" plus the request's resource id, and the only action is "fed:login". The boolean
 * argument decides whether the request headers are handed on as resource attributes.
 */
package com.vmware.vidm.federation.ruleset;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.information.model.ResourceInformation;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.testng.annotations.Test;

/** The login resource a rule set resolution asks ACS about, and the condition values it hands on. */
public class AuthResourceInformationProviderTest {

    @Test
    public void namesTheFederationLoginResourceAndHandsConditionValuesOnlyWhenAsked() throws Exception {
        UUID resourceId = UUID.randomUUID();
        // Header values are lists, so a multi-valued header tests how values are joined.
        ResourceRequest request = new ResourceRequest("ACME", resourceId)
                .withHeaders(Map.of("networkRange", List.of("corp", "vpn"), "deviceType", List.of("ios")));
        AuthResourceInformationProvider provider = new AuthResourceInformationProvider();

        // False: no condition values are handed on; the first entry of the result is checked.
        ResourceInformation withoutConditions = provider.getResourceInformation(request, List.of(), false).get().get(0);
        assertEquals(withoutConditions.getResourceName(), "vrn:fed:" + resourceId);
        assertEquals(withoutConditions.getActionNames(), List.of("fed:login"));
        assertTrue(withoutConditions.getResourceAttributes().isEmpty());

        ResourceInformation withConditions = provider.getResourceInformation(request, List.of(), true).get().get(0);
        // Multi-valued headers become one comma-joined string, "corp" and "vpn" giving "corp,vpn".
        assertEquals(withConditions.getResourceAttributes(), Map.of("networkRange", "corp,vpn", "deviceType", "ios"));
    }
}
