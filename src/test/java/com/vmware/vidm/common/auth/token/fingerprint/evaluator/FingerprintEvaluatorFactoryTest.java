package com.vmware.vidm.common.auth.token.fingerprint.evaluator;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.vmware.vidm.common.auth.token.fingerprint.AuthRequestContext;
import com.vmware.vidm.common.auth.token.fingerprint.FingerprintEvaluatorType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.testng.annotations.Test;

public class FingerprintEvaluatorFactoryTest {

    private static final UUID OFFICE = UUID.randomUUID();
    private static final String OFFICE_RANGES =
            "{\"ranges\":[{\"startAddress\":\"10.0.0.1\",\"endAddress\":\"10.0.0.254\"}]}";

    private static FingerprintEvaluationResult validate(FingerprintEvaluatorFactory factory, char key,
                                                        AuthRequestContext request, String metadata) {
        return factory.getEvaluatorByKey(key).validate(request, Optional.ofNullable(metadata)).join();
    }

    private static FingerprintEvaluatorFactory withNetwork(OrgNetwork network) {
        return FingerprintEvaluatorFactory.allEvaluators(
                tenantId -> CompletableFuture.completedFuture("acme".equals(tenantId) ? List.of(network) : List.of()));
    }

    private static AuthRequestContext request(String ip) {
        return new AuthRequestContext("Mozilla/5.0", ip).withTenantId("acme");
    }

    @Test
    public void eachFingerprintKeyFindsItsEvaluatorAndOnlyThose() {
        FingerprintEvaluatorFactory factory = FingerprintEvaluatorFactory.allEvaluators(t -> null);

        for (FingerprintEvaluatorType type : FingerprintEvaluatorType.values()) {
            assertEquals(factory.getEvaluatorByKey(type.getKey()).getType(), type);
        }
        assertNull(factory.getEvaluatorByKey('x'));
        assertNull(FingerprintEvaluatorFactory.emptyEvaluators().getEvaluatorByKey('a'));
    }

    @Test
    public void requestValueEvaluatorsHoldWhenTheRequestHasTheValueAndHashIt() {
        FingerprintEvaluatorFactory factory = FingerprintEvaluatorFactory.allEvaluators(t -> null);
        FingerprintEvaluationResult ip = validate(factory, 'a', request("10.0.0.7"), null);
        FingerprintEvaluationResult noAgent = validate(factory, 'u', request("10.0.0.7").withUserAgent(" "), null);

        assertTrue(ip.isValid());
        assertEquals(ip.getOutput(), "10.0.0.7");
        assertFalse(noAgent.isValid());
    }

    @Test
    public void monitoringEvaluatorHoldsAndFlagsMonitoring() {
        FingerprintEvaluationResult result =
                validate(FingerprintEvaluatorFactory.allEvaluators(t -> null), 'm', request("10.0.0.7"), null);

        assertTrue(result.isValid());
        assertTrue(result.isMonitoring());
    }

    @Test
    public void networkRangeHoldsOnlyForARequestIpInsideTheNetworksRanges() {
        FingerprintEvaluatorFactory factory = withNetwork(new OrgNetwork().withOrgNetworkId(OFFICE)
                .withIpAddressRanges(OFFICE_RANGES).enableTokenFingerprintRange(true));

        assertTrue(validate(factory, 'r', request("10.0.0.254"), OFFICE.toString()).isValid());
        assertFalse(validate(factory, 'r', request("10.0.1.1"), OFFICE.toString()).isValid());
    }

    @Test
    public void networkRangeHoldsForAnyIpWhenTheNetworkDoesNotCheckRanges() {
        FingerprintEvaluatorFactory factory = withNetwork(new OrgNetwork().withOrgNetworkId(OFFICE)
                .withIpAddressRanges(OFFICE_RANGES).enableTokenFingerprintRange(false));

        assertTrue(validate(factory, 'r', request("192.168.1.1"), OFFICE.toString()).isValid());
    }

    @Test
    public void networkRangeFailsForAnUnknownOrUnnamedNetworkOrTenant() {
        FingerprintEvaluatorFactory factory = withNetwork(new OrgNetwork().withOrgNetworkId(OFFICE)
                .withIpAddressRanges(OFFICE_RANGES).enableTokenFingerprintRange(false));

        assertFalse(validate(factory, 'r', request("10.0.0.7"), UUID.randomUUID().toString()).isValid());
        assertFalse(validate(factory, 'r', request("10.0.0.7"), "not-a-uuid").isValid());
        assertFalse(validate(factory, 'r', request("10.0.0.7"), null).isValid());
        assertFalse(validate(factory, 'r', request("10.0.0.7").withTenantId(null), OFFICE.toString()).isValid());
    }

    @Test
    public void networkRangeFailsWhenTheRangesOrTheIpCannotBeRead() {
        FingerprintEvaluatorFactory factory = withNetwork(new OrgNetwork().withOrgNetworkId(OFFICE)
                .withIpAddressRanges("{not json").enableTokenFingerprintRange(true));

        assertFalse(validate(factory, 'r', request("10.0.0.7"), OFFICE.toString()).isValid());
    }
}
