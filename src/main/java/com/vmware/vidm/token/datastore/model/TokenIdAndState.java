/*
 * A read-only view of a token's numeric id and its state.
 */
package com.vmware.vidm.token.datastore.model;

public interface TokenIdAndState {
    Integer getId();

    TokenState getState();
}
