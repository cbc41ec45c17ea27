/*
 * Translates JWT algorithm names into Java signature algorithm names through a fixed static map.
 */
package com.vmware.vidm.federation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class JwtAlgorithms {
    public static final String ALG_RS256 = "RS256";
    public static final String ALG_RS256_MAPPING = "SHA256withRSA";

    private static Map<String, String> mappings;
    static {
        mappings = new HashMap<>();
        mappings.put(ALG_RS256, ALG_RS256_MAPPING);
    }

    private JwtAlgorithms() {
    }

    /**
     * Only "RS256" is mapped, returning "SHA256withRSA"; any other name, including null, throws a
     * RuntimeException that names it.
     */
    public static String getMappedValue(String jwtAlgorithm) {
        return Optional.ofNullable(mappings.get(jwtAlgorithm))
                .orElseThrow(() -> new RuntimeException("JWT Algorithm mapping not available : " + jwtAlgorithm));
    }
}
