package com.vmware.vidm.common.auth.token.fingerprint.evaluator;

import com.tricipher.saas.to.net.IPAddress;
import com.tricipher.saas.to.net.IPAddressRanges;
import com.vmware.vidm.common.auth.token.fingerprint.AuthRequestContext;
import com.vmware.vidm.common.auth.token.fingerprint.FingerprintEvaluatorType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the evaluator for a fingerprint part key ('a', 'r', 'u', 'm', see {@link FingerprintEvaluatorType}).
 * The checks mirror how the fingerprint is built: the user agent and IP address evaluators give back the
 * request's value for the hash, the network range evaluator checks the request IP against the org network named
 * in the part, and the monitoring evaluator only flags monitoring mode.
 */
public class FingerprintEvaluatorFactory {

    private static final Logger log = LoggerFactory.getLogger(FingerprintEvaluatorFactory.class);
    private static final String NETWORK_RANGES = "ranges";

    private final Map<Character, FingerprintEvaluator> evaluators;

    private FingerprintEvaluatorFactory(List<FingerprintEvaluator> evaluators) {
        this.evaluators = evaluators.stream()
                .collect(Collectors.toMap(evaluator -> evaluator.getType().getKey(), Function.identity()));
    }

    /**
     * A factory with an evaluator for every {@link FingerprintEvaluatorType}; the network range one gets the org
     * networks from the given provider.
     */
    public static FingerprintEvaluatorFactory allEvaluators(OrgNetworkProvider orgNetworkProvider) {
        return new FingerprintEvaluatorFactory(Stream.of(
                requestValueEvaluator(FingerprintEvaluatorType.IP_ADDRESS, AuthRequestContext::getIpAddress),
                new NetworkRangeEvaluator(orgNetworkProvider),
                requestValueEvaluator(FingerprintEvaluatorType.USER_AGENT, AuthRequestContext::getUserAgent),
                new MonitoringEvaluator()).collect(Collectors.toList()));
    }

    /**
     * A factory with no evaluators: every fingerprint key is unknown to it.
     */
    public static FingerprintEvaluatorFactory emptyEvaluators() {
        return new FingerprintEvaluatorFactory(Collections.emptyList());
    }

    /**
     * The evaluator for the key, or null if there is none.
     */
    public FingerprintEvaluator getEvaluatorByKey(Character key) {
        return evaluators.get(key);
    }

    /**
     * The part holds when the request has the value; the value goes into the hash.
     */
    private static FingerprintEvaluator requestValueEvaluator(FingerprintEvaluatorType type,
                                                              Function<AuthRequestContext, String> requestValue) {
        return new FingerprintEvaluator() {
            @Override
            public FingerprintEvaluatorType getType() {
                return type;
            }

            @Override
            public CompletableFuture<FingerprintEvaluationResult> validate(AuthRequestContext authRequestContext,
                                                                           Optional<String> metadata) {
                String value = requestValue.apply(authRequestContext);
                return CompletableFuture.completedFuture(
                        new FingerprintEvaluationResult(type.getKey(), StringUtils.isNotBlank(value), false,
                                StringUtils.defaultString(value)));
            }
        };
    }

    /**
     * Always holds and turns the check into monitoring mode.
     */
    private static class MonitoringEvaluator implements FingerprintEvaluator {
        @Override
        public FingerprintEvaluatorType getType() {
            return FingerprintEvaluatorType.MONITORING;
        }

        @Override
        public CompletableFuture<FingerprintEvaluationResult> validate(AuthRequestContext authRequestContext,
                                                                       Optional<String> metadata) {
            return CompletableFuture.completedFuture(
                    new FingerprintEvaluationResult(getType().getKey(), true, true, ""));
        }
    }

    /**
     * The metadata is the id of an org network of the tenant. The part holds when that network exists and either
     * doesn't range-check tokens or has a range holding the request IP. It adds nothing to the hash.
     */
    private static class NetworkRangeEvaluator implements FingerprintEvaluator {
        private final OrgNetworkProvider orgNetworkProvider;

        NetworkRangeEvaluator(OrgNetworkProvider orgNetworkProvider) {
            this.orgNetworkProvider = orgNetworkProvider;
        }

        @Override
        public FingerprintEvaluatorType getType() {
            return FingerprintEvaluatorType.NETWORK_RANGE;
        }

        @Override
        public CompletableFuture<FingerprintEvaluationResult> validate(AuthRequestContext authRequestContext,
                                                                       Optional<String> metadata) {
            Optional<UUID> networkId = metadata.map(NetworkRangeEvaluator::asUuid);
            if (networkId.isEmpty() || StringUtils.isBlank(authRequestContext.getTenantId())) {
                log.warn("Network range fingerprint part without a valid network id or tenant: {}", metadata);
                return CompletableFuture.completedFuture(result(false));
            }
            return orgNetworkProvider.getOrgNetworks(authRequestContext.getTenantId())
                    .thenApply(orgNetworks -> orgNetworks.stream()
                            .filter(orgNetwork -> networkId.get().equals(orgNetwork.getOrgNetworkId()))
                            .findFirst()
                            .map(orgNetwork -> isInNetwork(orgNetwork, authRequestContext.getIpAddress()))
                            .orElseGet(() -> {
                                log.warn("Org network {} of the fingerprint not found", networkId.get());
                                return false;
                            }))
                    .thenApply(this::result);
        }

        private FingerprintEvaluationResult result(boolean valid) {
            return new FingerprintEvaluationResult(getType().getKey(), valid, false, "");
        }

        private static boolean isInNetwork(OrgNetwork orgNetwork, String requestIp) {
            if (!orgNetwork.isEnableTokenFingerprintRange()) {
                return true;
            }
            try {
                return new IPAddressRanges(orgNetwork.getIpAddressRanges(), NETWORK_RANGES)
                        .isInRange(IPAddress.parseLong(requestIp));
            } catch (Exception e) {
                log.warn("Can't match request ip {} with the ranges of org network {}", requestIp,
                        orgNetwork.getOrgNetworkId(), e);
                return false;
            }
        }

        private static UUID asUuid(String value) {
            try {
                return UUID.fromString(value);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
