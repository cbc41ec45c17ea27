package com.vmware.vidm.common.validations;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.validations.utils.ValidationFlagsProvider;
import com.vmware.vidm.common.validations.utils.ValidationUtil;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator class for {@link HttpUrlConstraint} annotation
 */
@ParametersAreNonnullByDefault
public class HttpUrlValidator implements ConstraintValidator<HttpUrlConstraint,String>{

    private static final String[] URL_PREFIXES_HTTP_HTTPS = new String[]{"http://", "https://"};
    private static final String[] URL_PREFIX_HTTPS_ONLY = new String[]{"https://"};

    private static final Logger logger  = LoggerFactory.getLogger(HttpUrlValidator.class);

    /**
     * This static set is assigned directly to allowedPorts when allowHttpsOnly is set with no port
     * config, so every such validator shares this one instance.
     */
    private static final Set<Integer> HTTPS_DEFAULT_ALLOWED_PORT = new HashSet<>(Collections.singletonList(443));

    private int maxLength;
    private String enforcementFlag;
    /**
     * parsePorts sets at most one of these two fields; when both stay null, every port is allowed.
     */
    private Set<Integer> allowedPorts = null;
    private Pair<Integer, Integer> allowedPortRange = null; // lower, upper bound of allowed port range
    private boolean allowRelativeUrl;
    private boolean allowHttpsOnly;

    @Override
    public void initialize(HttpUrlConstraint constraintAnnotation) {
        maxLength = constraintAnnotation.max();
        enforcementFlag = constraintAnnotation.flag();
        allowRelativeUrl = constraintAnnotation.allowRelativeUrl();
        allowHttpsOnly = constraintAnnotation.allowHttpsOnly();
        // This must follow the allowHttpsOnly assignment, because parsePorts reads that field to
        // choose the 443 default.
        parsePorts(constraintAnnotation.allowedPorts());
    }

    @Override
    public boolean isValid(@Nullable String value, ConstraintValidatorContext context) {
        if (StringUtils.isBlank(value)) {
            return true;
        }

        boolean skipEnforcement = ValidationFlagsProvider.getInstance().shouldSkipEnforcement(enforcementFlag);
        int inputLength = value.length();
        if (inputLength > maxLength) {
            ValidationUtil.logMaxLengthFailure(inputLength, context, skipEnforcement);
            return skipEnforcement;
        }

        if (!isValidUrl(value)) {
            ValidationUtil.logInvalidUrl(value, context, skipEnforcement);
            return skipEnforcement;
        }

        return true;
    }

    @VisibleForTesting
    boolean isValidUrl(String value) {
        if((allowRelativeUrl && StringUtils.startsWith(value, "/"))
            || !(Arrays.stream(getValidUrlPrefixes()).noneMatch(prefix -> StringUtils.startsWithIgnoreCase(value, prefix)))) {
            try {
                URI uri = new URI(value);
                return isAllowedPort(uri.getPort());
            } catch (URISyntaxException e) {
                return false;
            }
        }
        return false;
    }

    @VisibleForTesting
    boolean isAllowedPort(int portOnUrl) {
        if (portOnUrl == -1){ // no port specified, treat as valid
            return true;
        }

        if (allowedPortRange != null) {
            // The range is inclusive: with "8000-8100", ports 8000 and 8100 both pass and 8101
            // fails.
            return portOnUrl >= allowedPortRange.getLeft()
                    && portOnUrl <= allowedPortRange.getRight();
        }

        if (allowedPorts != null) {
            return allowedPorts.contains(portOnUrl);
        }

        return true; // no port validation
    }

    protected String[] getValidUrlPrefixes() {
        if (allowHttpsOnly) {
            return URL_PREFIX_HTTPS_ONLY;
        }
        return URL_PREFIXES_HTTP_HTTPS;
    }

    private void parsePorts(String portConfig) {
        // With https only and no port config, only 443 is allowed; with no config and http
        // allowed, both fields stay null and any port passes.
        if (StringUtils.isBlank(portConfig) && allowHttpsOnly) {
            allowedPorts = HTTPS_DEFAULT_ALLOWED_PORT;
            return;
        } else if (StringUtils.isBlank(portConfig)) {
            return;
        }

        // port range case
        if (portConfig.contains("-")) {
            // "8000-8100" splits into "8000" and "8100"; each side goes through safeParsePort, so
            // a non-numeric side becomes -1.
            String[] range = portConfig.split("-");
            allowedPortRange = Pair.of(safeParsePort(range[0]), safeParsePort(range[1]));
            // A bad range is only logged; the pair is still stored, so with lower above upper,
            // such as "9000-8000", no explicit port falls inside it.
            if (allowedPortRange.getLeft() > allowedPortRange.getRight() || allowedPortRange.getRight() < 0) {
                logger.error("Invalid port range specified: {}", portConfig);
            }
            return;
        }

        // "80,443" becomes {80, 443}. Integer.parseInt does not trim, so "80, 443" turns " 443"
        // into -1.
        allowedPorts = Arrays.stream(portConfig.split(","))
                .map(this::safeParsePort)
                .collect(Collectors.toSet());
    }

    private int safeParsePort(String portNum) {
        try {
            return Integer.parseInt(portNum);
        } catch (NumberFormatException ex) {
            logger.error("Invalid port number specified in constraint: {}", portNum);
            // -1 is also URI's "no port" value, but isAllowedPort returns early for -1, so an
            // unparseable entry never matches an explicit port.
            return -1; // invalid integer
        }
    }
}
