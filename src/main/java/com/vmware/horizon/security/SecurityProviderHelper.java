package com.vmware.horizon.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Gives the one JCE provider used for all crypto work: the BouncyCastle FIPS provider, registered
 * with the JVM on first use.
 */
public final class SecurityProviderHelper {

    /**
     * System property that requires FIPS mode when "true".
     */
    public static final String FIPS_MODE_REQUIRED_PROPERTY = "idm.fips.mode.required";

    private static volatile Provider provider;

    private SecurityProviderHelper() {
    }

    /**
     * The registered provider if there is one, otherwise a new one that is added to the JVM's list.
     */
    public static Provider getJceProvider() {
        Provider result = provider;
        if (result == null) {
            synchronized (SecurityProviderHelper.class) {
                result = provider;
                if (result == null) {
                    result = Security.getProvider(BouncyCastleFipsProvider.PROVIDER_NAME);
                    if (result == null) {
                        result = new BouncyCastleFipsProvider();
                        Security.addProvider(result);
                    }
                    provider = result;
                }
            }
        }
        return result;
    }

    public static String getJceProviderName() {
        return getJceProvider().getName();
    }

    /**
     * True when FIPS mode is required by the system property or the FIPS module runs in
     * approved-only mode.
     */
    public static boolean isFipsMode() {
        return Boolean.parseBoolean(System.getProperty(FIPS_MODE_REQUIRED_PROPERTY, Boolean.FALSE.toString()))
                || CryptoServicesRegistrar.isInApprovedOnlyMode();
    }
}
