package com.vmware.vidm.auth.common.user;

/**
 * Abstract parent class for exceptions that occur during user fetch procedure. Mainly used for
 * distinguishing these exceptions from other ones in the calling service.
 */
public abstract class AbstractUserFetchException extends RuntimeException  {
    /**
     * Unchecked, so callers can catch this base type to tell user-fetch failures apart from other
     * errors.
     */
    protected AbstractUserFetchException(){
        super();
    }

    protected AbstractUserFetchException(Throwable cause) {
        super(cause);
    }
}
