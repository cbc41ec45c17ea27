/*
 * JPA entity for one shared configuration row: a value keyed by service name and key, plus a flag
 * marking the value as encrypted and needing decryption.
 */
package com.vmware.vidm.common.interservice.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

@Entity
public class SharedServiceConfig {

    @Id
    private int id;

    private String serviceName;

    @SuppressWarnings("PMD.ShortVariable")
    private String key;

    private String value;

    private boolean isSensitive;

    public String getValue() {
        return value;
    }

    public boolean isSensitive() {
        return isSensitive;
    }

}
