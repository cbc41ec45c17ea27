package com.vmware.vidm.accesscontrol.model;

import java.util.Arrays;
import java.util.List;

/**
 * A form of credential interpreted by the Access Control Service for granting access
 */
public enum TokenType {

    TOKEN, ID_TOKEN, REFRESH;

    /**
     * Fixed-size list in declaration order: TOKEN, ID_TOKEN, REFRESH.
     */
    public static List<TokenType> getAllSupportedTokenTypes() {
        return Arrays.asList(TokenType.values());
    }

}
