package com.vmware.vidm.federation.datastore.entity;

import java.io.Serializable;
import java.util.Optional;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.enhanced.SequenceStyleGenerator;

/**
 * Custom sequence generator to support different id generation strategies.<br>
 * For IP generated via migration we use legacy Integer ids, for any IP created after the migration we use default
 * hibernate sequence generator.
 *
 * @see SequenceStyleGenerator
 * */
public class AssignedSequenceStyleGenerator extends SequenceStyleGenerator {

    /**
     * Works only for IdentityProviderDb; any other non-null entity makes the cast throw
     * ClassCastException.
     */
    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object)
            throws HibernateException {
        // A preset legacyIdpId is kept as the id, so migrated rows keep their numbers. A null one,
        // or a null entity, takes the next value from the sequence.
        return Optional.ofNullable(object)
                .map(IdentityProviderDb.class::cast)
                .filter(idp -> idp.getLegacyIdpId() != null)
                .map(IdentityProviderDb::getLegacyIdpId)
                .map(Serializable.class::cast)
                .orElseGet(() -> (Serializable) super.generate(session, object));
    }
}
