/*
 * Collects the security providers whose name or class name contains FIPS, ignoring case, once when
 * the bean is built, and later reports each one as a FipsModulesMedia. For each stored provider,
 * getFipsModules derives a single version string with getBcLibraryVersion. That string then drives
 * the display name and both certificate lookups, so all three agree with the reported version.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FipsModulesService {
    private static final Logger log = LoggerFactory.getLogger(FipsModulesService.class);
    private static final String BROKER_RELEASE_VERSION = "BROKER_RELEASE_VERSION";
    private static final String COMPONENT_NAME = "VIDB";
    private static final String CMVP_CERT_4986 = "4986";
    private static final String CMVP_CERT_4943 = "4943";
    private static final String CAVP_CERT_A4399 = "A4399";
    private static final String CAVP_CERT_A4270 = "A4270";
    /**
     * Filled only in the constructor and read by getFipsModules, in the order returned by
     * Security.getProviders(); providers added later are never seen.
     */
    private List<Provider> fipsProviders = new ArrayList<>();

    public FipsModulesService() {
        for (Provider provider : Security.getProviders()) {
            String name = provider.getName();
            String className = provider.getClass().getName();

            // Collect providers whose name or class name mentions FIPS
            if (name.toUpperCase().contains("FIPS") || className.toUpperCase().contains("FIPS")) {
                fipsProviders.add(provider);
                log.info("Found FIPS module {}:{}", name, provider.getVersion());
            }
        }
        log.info("Total FIPS modules detected: {}", fipsProviders.size());
    }

    /**
     * A null or empty version gives null and a "2.1." prefix gives is21Version. Every other
     * version gives is20Version, whether it starts with "2.0." or neither. For example, "2.1.2"
     * picks the first value and "3.0.0" the second.
     */
    private String getCertificateForVersion(final String version, final String is21Version, final String is20Version) {
        if (StringUtils.isEmpty(version)) {
            return null;
        }

        if (version.startsWith("2.1.")) {
            return is21Version;
        } else if (version.startsWith("2.0.")) {
            return is20Version;
        } else {
            return is20Version;
        }
    }

    private String getCmvpCertificate(final String version) {
        // A 2.1.x version reports CMVP_CERT_4943; any other non-empty version reports
        // CMVP_CERT_4986.
        return getCertificateForVersion(version, FipsModulesService.CMVP_CERT_4943, FipsModulesService.CMVP_CERT_4986);
    }

    private String getCavpCertificate(final String version) {
        // This exact match must run before the prefix mapping, which would otherwise return
        // CAVP_CERT_A4270 for "2.1.2".
        if ("2.1.2".equals(version)) {
            // No CAVP certificate is reported for version 2.1.2
            return null;
        }
        return getCertificateForVersion(version, FipsModulesService.CAVP_CERT_A4270, FipsModulesService.CAVP_CERT_A4399);
    }

    /**
     * Only BCFIPS with a 2.0.x or 2.1.x version gets a descriptive name; any other provider, or
     * BCFIPS with another version, keeps its provider name.
     */
    private String getTransformedModuleName(final String providerName, final String version) {
        if ("BCFIPS".equals(providerName) && StringUtils.isNotEmpty(version)) {
            if (version.startsWith("2.0.")) {
                return "VMware's BC-FJA (Bouncy Castle FIPS Java API)";
            } else if (version.startsWith("2.1.")) {
                return "BC-FJA (Bouncy Castle FIPS Java API)";
            }
        }
        return providerName;
    }

    @VisibleForTesting
    public String getBcLibraryVersion(final Provider provider) {
        final String providerName = provider.getName();
        if ("BCFIPS".equals(providerName)) {
            final String providerVersion = provider.getVersionStr();

            if (StringUtils.isNotEmpty(providerVersion)) {
                // Version is reported as major.MMPP; convert it to major.minor.patch
                final String[] parts = providerVersion.trim().split("\\.", 2);
                // A string without a point, such as "2", is returned as is.
                if (parts.length != 2) {
                    return providerVersion;
                }

                String frac = parts[1].trim();
                // Split limit 2 keeps later points in the second part, so "2.1.2" yields "1.2",
                // fails this digits-only check and is returned unchanged.
                if (!frac.matches("\\d+")) {
                    return providerVersion;
                }

                int major = Integer.parseInt(parts[0].trim());
                int minor = 0;
                int patch = 0;
                if (frac.equals("0")) {
                    return major + ".0.0";
                }

                switch (frac.length()) {
                    // One digit is padded on the right, so "2.1" gives minor 10 and "2.10.0".
                    case 1:
                        frac = frac + "0";
                        minor = Integer.parseInt(frac);
                        break;

                    case 2:
                        minor = Integer.parseInt(frac);
                        break;

                    // Three digits are padded to four, then split as in case 4: "2.001" becomes
                    // "0010", giving "2.0.10".
                    case 3:
                        frac = frac + "0"; // String s = "001" to "0010"
                        // Fall through
                    case 4:
                        minor = Integer.parseInt(frac.substring(0, 2));
                        patch = Integer.parseInt(frac.substring(2, 4));
                        break;

                    // Digits beyond the fourth are dropped, so "2.010299" gives "2.1.2".
                    default:
                        frac = frac.substring(0, Math.min(4, frac.length()));
                        minor = Integer.parseInt(frac.substring(0, 2));
                        patch = Integer.parseInt(frac.substring(2, 4));
                        break;
                }
                return String.format("%d.%d.%d", major, minor, patch);
            }

            // Default when the provider reports no version
            return "2.0.0";
        }

        return provider.getVersionStr();
    }

    /**
     * Returns an already completed future built on the caller's thread; with no FIPS providers the
     * list is empty.
     */
    public CompletableFuture<List<FipsModulesMedia>> getFipsModules() {

        List<FipsModulesMedia> modules = new ArrayList<>();

        for (Provider provider : fipsProviders) {
            final String providerName = provider.getName();
            final String bcLibraryVersion = getBcLibraryVersion(provider);

            FipsModulesMedia fipsModulesMedia = new FipsModulesMedia();
            fipsModulesMedia.setName(getTransformedModuleName(providerName, bcLibraryVersion));
            fipsModulesMedia.setVersion(bcLibraryVersion);
            fipsModulesMedia.setCmvpCert(getCmvpCertificate(bcLibraryVersion));
            fipsModulesMedia.setCavpCert(getCavpCertificate(bcLibraryVersion));
            fipsModulesMedia.setComponentName(COMPONENT_NAME);
            // Read from the environment on every call, and null when the variable is unset.
            fipsModulesMedia.setComponentVersion(System.getenv(BROKER_RELEASE_VERSION));
            modules.add(fipsModulesMedia);
        }

        return CompletableFuture.completedFuture(modules);
    }
}
