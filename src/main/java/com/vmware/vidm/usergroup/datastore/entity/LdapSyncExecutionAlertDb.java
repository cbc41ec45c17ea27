/*
 * Persists one alert raised by an LDAP sync execution: a level, a type and a message key with its
 * arguments, linked to the execution by its numeric id. The arguments share a single keyArgs
 * column as newline-terminated text. The transient array accessors convert between that text and a
 * String array. The class implements Serializable and does not extend VersionedDb.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionAlert;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;

@Entity
@Table(name = "\"UGS_LDAP_SyncExecutionAlert\"")
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_LDAP_SyncExecutionAlert_id_seq\"", allocationSize = 51, initialValue = 101)
public class LdapSyncExecutionAlertDb implements LdapSyncExecutionAlert, Serializable {

    /**
     * Maps to column id; the annotations on its getter put the entity on property access.
     */
    private Integer internalId;
    private Integer syncExecutionId;
    private Integer level;
    private String type;
    private String messageKey;
    private String keyArgs;

    @Column(name = "id", updatable = false, nullable = false)
    @SuppressAudit
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getInternalId() {
        return internalId;
    }

    public void setInternalId(Integer id) {
        this.internalId = id;
    }

    public Integer getSyncExecutionId() {
        return syncExecutionId;
    }

    @Override
    public void setSyncExecutionId(Integer syncExecutionId) {
        this.syncExecutionId = syncExecutionId;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getKeyArgs() {
        return keyArgs;
    }

    public void setKeyArgs(String keyArgs) {
        this.keyArgs = keyArgs;
    }

    /**
     * Null or empty text yields an empty array. String.split drops trailing empty strings, so the
     * trailing newline written by the setter leaves no empty last element.
     */
    @Transient
    public String[] getKeyArgsArray() {
        if(this.keyArgs != null && !this.keyArgs.isEmpty()) {
            return this.keyArgs.split("\n");
        }
        return new String[]{};
    }

    /**
     * Appends a newline after every argument, so ["a", "b"] becomes "a\nb\n" and reads back as
     * ["a", "b"]. Trailing empty arguments and arguments containing a newline do not survive the
     * round trip: ["a", ""] comes back as ["a"].
     */
    @Transient
    public void setKeyArgsArray(String[] keyArgs) {
        StringBuilder strBuilder = new StringBuilder();
        for (String arg : keyArgs) {
            strBuilder.append(arg).append("\n");
        }
        this.keyArgs = strBuilder.toString();
    }
}
