package com.vmware.vidm.usergroup.service.listener;

/**
 * Wrapper class for exceptions thrown by the pre-operation methods of {@link EntityOperationListener}.
 */
@SuppressWarnings("serial")
public class EntityOperationListenerException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown from a CompletableFuture exceptionally handler.
     */
    public EntityOperationListenerException(Throwable cause) {
        super(cause);
    }

}
