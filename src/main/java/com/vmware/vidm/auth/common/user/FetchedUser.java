package com.vmware.vidm.auth.common.user;

/**
 * User that additionally carries whether it is active.
 */
class FetchedUser extends User {
    private boolean isActive;

    public boolean isActive() {
        return isActive;
    }

    /**
     * Sets the flag on this instance and returns it, which is what lets callers cast the result
     * back to FetchedUser.
     */
    public User withIsActive(final boolean isActive) {
        this.isActive = isActive;
        return this;
    }
}
