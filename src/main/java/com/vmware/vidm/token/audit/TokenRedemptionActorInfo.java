/*
 * Holds the user who redeemed a token, as a numeric id, name and UUID. The constructor sets all
 * three, and there are only getters after that; none is checked for null.
 */
package com.vmware.vidm.token.audit;

import java.util.UUID;

public class TokenRedemptionActorInfo {

    private Integer userId;
    private String userName;
    private UUID userUuid;

    public TokenRedemptionActorInfo(Integer userId, String userName, UUID userUuid) {
        this.userId = userId;
        this.userName = userName;
        this.userUuid = userUuid;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public UUID getUserUuid() {
        return userUuid;
    }
}
