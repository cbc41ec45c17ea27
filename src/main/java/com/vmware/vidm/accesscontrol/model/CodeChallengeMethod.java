package com.vmware.vidm.accesscontrol.model;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the supported code challenge methods for PKCE.
 * Members equate to code challenge method names defined in RFC 7636.
 */
public enum CodeChallengeMethod {
    S256("S256");
    
    /**
     * Filled lazily by find on its first call; the keys are the method names returned by toString.
     */
    static Map<String, String> enumToMethodNameMap = new HashMap <String, String> ();

    private String method;

    CodeChallengeMethod(final String m) {
        this.method = m;
    }
    
    @Override
    public String toString() {
        return this.method;
    }
    
    /**
     * Maps a code challenge method name to its message digest algorithm name.
     *
     * @param methodName the code challenge method name
     * @return the digest algorithm name, or {@code null} if the method is not supported
     */
    @Nullable
    public static synchronized String find(final String methodName) {
        if(enumToMethodNameMap.isEmpty()) {
            enumToMethodNameMap.put(S256.toString(), "SHA-256");            
        } 
        
        // Lookup is exact and case-sensitive, so "s256", any unsupported name or a null name
        // yields null.
        return enumToMethodNameMap.getOrDefault(methodName, null);        
    }
}
