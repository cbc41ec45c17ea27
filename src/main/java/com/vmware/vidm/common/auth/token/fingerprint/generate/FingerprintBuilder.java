/*
 * Builds a token fingerprint string from request traits (user agent, IP address and a network
 * range UUID), keeping only the traits enabled by the constructor flags. The with* methods record
 * traits into one shared sorted map. build() then filters that map by the flags, optionally adds a
 * monitoring marker, and renders it as "1." followed by the dot-joined evaluator keys and, when
 * any value is present, a SHA-256 hex digest of those values. build() removes and adds entries in
 * that same map, so it changes the builder's state.
 */
package com.vmware.vidm.common.auth.token.fingerprint.generate;

import com.google.common.collect.Maps;
import com.vmware.vidm.common.auth.token.fingerprint.FingerprintEvaluatorType;
import com.vmware.vidm.common.auth.token.fingerprint.config.TokenFingerprintConfig;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

@Slf4j
public class FingerprintBuilder {

	private final boolean enableUserAgent;
	private final boolean enableNetworkRange;
	private final boolean enableIpAddress;
	private final boolean enableMonitoring;
	/**
	 * A TreeMap keyed by the enum orders entries by enum declaration order, not call order, so the
	 * key list and the hashed concatenation come out the same whichever with* calls ran first; a
	 * repeated call for the same trait replaces the earlier entry.
	 */
	Map<FingerprintEvaluatorType, FingerprintContentHolder> fingerprintEvaluators = Maps.newTreeMap();


	public FingerprintBuilder(boolean enableUserAgent, boolean enableIpaddress, boolean enableNetworkRange, boolean enableMonitoring) {
		this.enableUserAgent = enableUserAgent;
		this.enableNetworkRange = enableNetworkRange;
		this.enableIpAddress = enableIpaddress;
		this.enableMonitoring = enableMonitoring;
	}

	public FingerprintBuilder(boolean enableUserAgent, boolean enableIpaddress, boolean enableNetworkRange) {
		// Monitoring is off with this constructor.
		this(enableUserAgent, enableIpaddress, enableNetworkRange,false);
	}

	public FingerprintBuilder(TokenFingerprintConfig config) {
		// The network-range flag is derived: it is on only when the config lists at least one
		// session network.
		this(config.getUserAgent(), config.getIpAddress(), !CollectionUtils.isEmpty(config.getSessionNetworks()), config.getMonitoringMode());
	}

	@SuppressWarnings("UnstableApiUsage")
	public FingerprintBuilder withUserAgent(String userAgent) {
		// Null or blank user agents are ignored, so no entry is created and the trait is absent
		// from the fingerprint.
		if(StringUtils.isNotBlank(userAgent)) {
			this.fingerprintEvaluators.put(FingerprintEvaluatorType.USER_AGENT,
					new FingerprintContentHolder().withValue(userAgent));
		}
		return this;
	}

	public FingerprintBuilder withIpAddress(String ipAddress) {
		if(StringUtils.isNotBlank(ipAddress)) {
			this.fingerprintEvaluators.put(FingerprintEvaluatorType.IP_ADDRESS,
					new FingerprintContentHolder().withValue(ipAddress));
		}
		return this;
	}

	public FingerprintBuilder withNetworkRange(UUID networkRange) {
		if(networkRange != null) {
			// The UUID is stored as metadata, not as a value, so it appears in clear as "key:uuid"
			// in the key list but never feeds the hash.
			this.fingerprintEvaluators.put(FingerprintEvaluatorType.NETWORK_RANGE,
					new FingerprintContentHolder().withMetadata(networkRange.toString()));
		}
		return this;
	}

	public Optional<String> build() {
		filterEvaluatorsBasedOnFlag();
		// The monitoring entry has neither value nor metadata, so it adds only its bare key to the
		// list.
		if(this.enableMonitoring)
			this.fingerprintEvaluators.put(FingerprintEvaluatorType.MONITORING, new FingerprintContentHolder());


		// This happens when nothing was supplied, or every supplied trait was disabled and
		// monitoring is off.
		if(this.fingerprintEvaluators.isEmpty()) {
			log.debug("No evaluators found. Skipping generation of fingerprint");
			return Optional.empty();
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("1");
		stringBuilder.append(".");
		stringBuilder.append(this.fingerprintEvaluators.keySet().stream()
				.map(evaluator -> evaluator.getKey() + this.fingerprintEvaluators.get(evaluator)
						.getMetadata().map(meta -> ":" + meta).orElse(""))
				.collect(Collectors.joining(".")));
		// Values are concatenated with no separator in map order, and entries without a value
		// (network range, monitoring) are skipped; with user agent and IP both enabled and no
		// network range, the hash input is the user agent text followed directly by the IP text.
		String valueToHash = this.fingerprintEvaluators.keySet().stream()
				.map(evaluator -> this.fingerprintEvaluators.get(evaluator).getValue())
				.filter(StringUtils::isNotBlank)
				.collect(Collectors.joining());
		// When only valueless entries remain, such as monitoring alone, the fingerprint has no
		// digest part and is just "1.<key>".
		if(StringUtils.isNotBlank(valueToHash)) {
			stringBuilder.append(".");
			stringBuilder.append(DigestUtils.sha256Hex(valueToHash));
		}

		return Optional.of(stringBuilder.toString());
	}


	private void filterEvaluatorsBasedOnFlag() {
		if(!this.enableUserAgent)
			this.fingerprintEvaluators.remove(FingerprintEvaluatorType.USER_AGENT);

		if(!this.enableIpAddress)
			this.fingerprintEvaluators.remove(FingerprintEvaluatorType.IP_ADDRESS);

		if(!this.enableNetworkRange)
			this.fingerprintEvaluators.remove(FingerprintEvaluatorType.NETWORK_RANGE);

		// When a network range evaluator is present, it supersedes the IP address evaluator
		if(this.enableNetworkRange && this.fingerprintEvaluators.containsKey(FingerprintEvaluatorType.NETWORK_RANGE)) {
			log.debug("Removing IP Address evaluator as it's superseded by Network range evaluator.");
			this.fingerprintEvaluators.remove(FingerprintEvaluatorType.IP_ADDRESS);
		}
	}

	public static class FingerprintContentHolder {
		private Optional<String> metadata = Optional.empty();
		private String value;

		public Optional<String> getMetadata() {
			return metadata;
		}

		public String getValue() {
			return value;
		}

		public FingerprintContentHolder withMetadata(String metadata) {
			// ofNullable turns a null argument into an empty Optional, so no ":" suffix is
			// appended for it.
			this.metadata = Optional.ofNullable(metadata);
			return this;
		}

		public FingerprintContentHolder withValue(String hashValue) {
			this.value = hashValue;
			return this;
		}
	}
}
