package com.vmware.vidm.usergroup.model.business;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * <P>
 * Abstract base class for provisioning auth details.
 *
 * @param <C> the type of authorization class
 */
@ParametersAreNonnullByDefault
public abstract class AbstractProvisioningAuthDetails<C extends AbstractProvisioningAuthDetails> {

    /**
     * <P>
     * Checks if {@code this} set of auth details is unchanged compared to the passed {@code authDetailsOptional}.
     * </P>
     *
     * @param authDetailsOptional the optional set of auth details to be compared
     * @return true if {@code this} and the passed auth details are considered unchanged, false otherwise
     */
    public abstract boolean isUnchanged(Optional<C> authDetailsOptional);

    /**
     * Fills fields from {@code authDetails} into {@code this}.
     *
     * @param authDetails the provisioning auth details
     * @return the filled provisioning auth details
     */
    public abstract C fill(C authDetails);
}
