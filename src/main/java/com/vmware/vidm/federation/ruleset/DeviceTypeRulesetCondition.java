/*
 * Produces the fed:deviceType condition value as a comma-joined list of policy device type tokens.
 * The list always starts with "ANY", then "DEVICE" if the token context has a device id, otherwise
 * "WEB". Platform tokens follow, taken from the request's device type, or parsed from the user
 * agent when that type is absent or UNKNOWN. "DEVICE_ENROLLMENT" comes last, added for the device
 * enrollment flow. The tenant's iPad detection flag is fetched asynchronously and changes the iPad
 * and Mac tokens. A missing condition attribute is turned into DeviceDetectionRequiredException.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.common.accesscontrol.decision.matcher.exception.MissingConditionAttributesException;
import com.vmware.vidm.federation.cds.TenantFeatureProvider;
import com.vmware.vidm.federation.ruleset.model.DeviceType;
import com.vmware.vidm.federation.ruleset.model.RulesetConditionData;
import com.vmware.vidm.federation.token.TokenContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implements the DeviceType RulesetCondition by leveraging the information already in the request to determine if the
 * device type matches it. If the device information is not available, raise the device detection required exception.
 */
@Component
public class DeviceTypeRulesetCondition implements RulesetCondition {

    public static final String DEVICE_TYPE_ATTRIBUTE = "fed:deviceType";

    /**
     * Matching differs by constant: iPad, iPhone, Android, Mobile and Linux are matched ignoring
     * case, while the two Windows strings, Macintosh and CrOS are matched with case-sensitive
     * contains.
     */
    public static final String IPAD = "iPad";
    public static final String IPHONE = "iPhone";
    public static final String ANDROID = "Android";
    public static final String MOBILE = "Mobile";
    public static final String WINDOWS_10_DESKTOP = "Windows NT 10.0";
    public static final String WINDOWS_10_MOBILE = "Windows Phone 10.0";
    public static final String MAC = "Macintosh";
    public static final String LINUX = "Linux";
    public static final String CHROMEOS = "CrOS";
    /**
     * Word boundaries keep the match to "iOS" as a whole word in any case, so "BIOS" does not
     * match because no boundary falls between "B" and "I".
     */
    private static final Pattern IOS_PATTERN = Pattern.compile("\\biOS\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Requires "Windows", a space, then a two-digit number whose first digit is not zero. "Windows
     * 11" matches, but "Windows 7" and "Windows NT 10.0" do not, because of the single digit and
     * the "NT" between.
     */
    private static final Pattern WINDOWS_10_PLUS_PATTERN =
        Pattern.compile("\\bWindows\\b [123456789][\\d]", Pattern.CASE_INSENSITIVE);
    private TenantFeatureProvider tenantFeatureProvider;

    @Autowired
    public DeviceTypeRulesetCondition(TenantFeatureProvider tenantFeatureProvider) {
        this.tenantFeatureProvider = tenantFeatureProvider;
    }

    @Override
    public String getMetadataAttributeName() {
        return DEVICE_TYPE_ATTRIBUTE;
    }

    @Override
    public CompletableFuture<Optional<RulesetConditionData>> resolve(String tenantId,
        RulesetResolveRequest request) {

        String userAgent = request.getUserAgent();

        // The flag is looked up per tenant on every call. Example: an iPad user agent with no
        // device type, no device id, the flag on and no enrollment gives
        // "ANY,WEB,IPAD_DEVICE,IOS_DEVICE".
        return tenantFeatureProvider.isIPadDetectionEnabled(tenantId)
                .thenCompose(isIPadDetectionEnabled -> CompletableFuture.completedFuture(Optional.of(new
                    RulesetConditionData(
                    DEVICE_TYPE_ATTRIBUTE,
                    String.join(",", translateDeviceTypeToAccessPolicyDeviceTypes(
                        request.getDeviceType(),
                        userAgent,
                        request.getTokenContext().flatMap(TokenContext::getDeviceId).isPresent(),
                        request.isWindows10Enrollment(),
                        isIPadDetectionEnabled,
                        request.getRequestParameterKeys().contains("isDeviceEnrollmentFlow")))))));

    }

    private List<String> translateDeviceTypeToAccessPolicyDeviceTypes(
        Optional<DeviceType> deviceTypeDetected,
        String userAgent,
        boolean isDeviceIdPresent,
        boolean isWindows10Enrollment, boolean isIPadDetectionEnabled, boolean isDeviceEnrollment) {
        // A supplied type is used unless it is UNKNOWN. An absent or UNKNOWN type falls back to
        // parsing the user agent, which may itself return empty.
        Optional<DeviceType> deviceType = deviceTypeDetected.isPresent() &&
                deviceTypeDetected.get() != DeviceType.UNKNOWN
            ? deviceTypeDetected : getDeviceTypeFromUserAgent(userAgent);

        List<String> policyDeviceTypes = new ArrayList<>();

        policyDeviceTypes.add("ANY");
        // The choice depends only on whether the token context holds a device id, not on the
        // device type found.
        policyDeviceTypes.add(isDeviceIdPresent ? "DEVICE" : "WEB");

        // The original detected type is passed along as well, because addMacDevices checks whether
        // a type was supplied, not which one was used.
        addPolicyDeviceTypeValues(policyDeviceTypes, deviceType, deviceTypeDetected, isIPadDetectionEnabled,
            isWindows10Enrollment, isDeviceEnrollment);

        return policyDeviceTypes;
    }

    @Override
    public void handleMissingConditionException(MissingConditionAttributesException ex) {
        // The exception is always thrown, which stops ruleset resolution and signals that device
        // detection must run first.
        throw new DeviceDetectionRequiredException();
    }

    /**
     * The first match wins, so the order of checks decides the result. iPad comes before iPhone
     * and iOS. The Windows 10+ pattern comes before the NT and Phone checks. Android comes before
     * Linux, so "Linux; Android 13 ... Mobile" gives ANDROID_MOBILE, not LINUX. Linux comes before
     * CrOS, so a user agent containing both gives LINUX.
     */
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    public static Optional<DeviceType> getDeviceTypeFromUserAgent(String userAgent) {
        // if no userAgent, then we can't detect the type
        if (StringUtils.isBlank(userAgent)) {
            return Optional.empty();
        }

        // if we see iPad, we know it's an iPad
        if (StringUtils.containsIgnoreCase(userAgent, IPAD)) {
            return Optional.of(DeviceType.IPAD);
        }

        // if we see iPhone, we know it's an iPhone
        if (StringUtils.containsIgnoreCase(userAgent, IPHONE)) {
            return Optional.of(DeviceType.IPHONE);
        }

        // if we see an iOS that isn't iPad or iPhone, it's an "iOS" device
        if (IOS_PATTERN.matcher(userAgent).find()) {
            return Optional.of(DeviceType.IOS);
        }

        // if we see Windows with a two-digit version, it's Windows 10 or later
        if (WINDOWS_10_PLUS_PATTERN.matcher(userAgent).find()) {
            return Optional.of(DeviceType.WINDOWS_10);
        }

        // if we see "Windows NT 10.0", it's the W10 desktop
        if (userAgent.contains(WINDOWS_10_DESKTOP)) {
            return Optional.of(DeviceType.WINDOWS_10_DESKTOP);
        }

        // if we see "Windows Phone 10", it's Windows 10 phone
        if (userAgent.contains(WINDOWS_10_MOBILE)) {
            return Optional.of(DeviceType.WINDOWS_10_MOBILE);
        }

        // if we see Android but not mobile, it's a tablet
        if (StringUtils.containsIgnoreCase(userAgent, ANDROID)) {
            if (StringUtils.containsIgnoreCase(userAgent, MOBILE)) {
                return Optional.of(DeviceType.ANDROID_MOBILE);
            } else {
                return Optional.of(DeviceType.ANDROID_TABLET);
            }
        }

        // if we see "Macintosh", we assume it's a Mac
        if (userAgent.contains(MAC)) {
            return Optional.of(DeviceType.MAC);
        }

        // if we see "Linux" but no Android, we assume it's a linux device
        if (StringUtils.containsIgnoreCase(userAgent, LINUX)) {
            return Optional.of(DeviceType.LINUX);
        }

        // if we see "CrOS", it's a Chromebook
        if (userAgent.contains(CHROMEOS)) {
            return Optional.of(DeviceType.CHROMEOS);
        }

        // With no match, the caller adds no platform token, leaving only "ANY" and "WEB" or
        // "DEVICE", plus any enrollment token.
        return Optional.empty();
    }

    private void addPolicyDeviceTypeValues(List<String> policyDeviceTypes,
                                           Optional<DeviceType> deviceType,
                                           Optional<DeviceType> deviceTypeDetected,
                                           boolean isIPadDetectionEnabled,
                                           boolean isWindows10Enrollment,
                                           boolean isDeviceEnrollment) {
        if (deviceType.isPresent()) {
            switch (deviceType.get()) {
                case IPAD:
                    addIPadDevices(policyDeviceTypes, isIPadDetectionEnabled);
                    break;
                case IOS:
                case IPHONE:
                    policyDeviceTypes.add("IOS_DEVICE");
                    break;
                case MAC:
                    addMacDevices(policyDeviceTypes, isIPadDetectionEnabled, deviceTypeDetected);
                    break;
                case ANDROID:
                case ANDROID_MOBILE:
                case ANDROID_TABLET:
                    policyDeviceTypes.add("ANDROID_DEVICE");
                    break;
                case WINDOWS_10:
                case WINDOWS_10_MOBILE:
                case WINDOWS_10_DESKTOP:
                    policyDeviceTypes.add("WINDOWS_10");
                    // WINDOWS_10_ENROLLMENT is added only alongside WINDOWS_10, so the enrollment
                    // flag has no effect for other device types.
                    if (isWindows10Enrollment) {
                        policyDeviceTypes.add("WINDOWS_10_ENROLLMENT");
                    }
                    break;
                case LINUX:
                    policyDeviceTypes.add("LINUX");
                    break;
                case CHROMEOS:
                    policyDeviceTypes.add("CHROMEOS");
                    break;
                case UNKNOWN:
                default:
                    break;
            }
        }

        // This token does not depend on the device type and is added even when no type was found.
        if (isDeviceEnrollment) {
                policyDeviceTypes.add("DEVICE_ENROLLMENT");
        }

    }

    /**
     * With iPad detection on, a Mac type that came only from the user agent gives the combined
     * token "MAC|IOS_DEVICE|IPAD_DEVICE". A supplied type, even UNKNOWN with a Mac user agent,
     * gives plain "MAC".
     */
    private void addMacDevices(List<String> policyDeviceTypes,
                               boolean isIPadDetectionEnabled,
                               Optional<DeviceType> deviceTypeDetected) {
        if (!isIPadDetectionEnabled) {
            policyDeviceTypes.add("MAC");
            return;
        }
        if (deviceTypeDetected.isPresent()) {
            policyDeviceTypes.add("MAC");
        } else {
            policyDeviceTypes.add("MAC|IOS_DEVICE|IPAD_DEVICE");
        }
    }

    /**
     * With detection on, both tokens are added, IPAD_DEVICE first. With detection off, an iPad is
     * reported only as IOS_DEVICE.
     */
    private void addIPadDevices(List<String> policyDeviceTypes, boolean isIPadDetectionEnabled) {
        if (!isIPadDetectionEnabled) {
            policyDeviceTypes.add("IOS_DEVICE");
            return;
        }
        policyDeviceTypes.add("IPAD_DEVICE");
        policyDeviceTypes.add("IOS_DEVICE");
    }
}
