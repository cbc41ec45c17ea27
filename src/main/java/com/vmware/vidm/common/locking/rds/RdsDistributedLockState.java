/*
 * Maps one row of the DistributedLockState table, which holds one lock's current lease. The lock
 * service reads it, changes it in memory after each successful conditional update, and hands it to
 * its lock views.
 */
package com.vmware.vidm.common.locking.rds;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * DistributedLock storage representation
 *
 */
@Entity
@Table(name = "DistributedLockState")
public class RdsDistributedLockState {

    /**
     * The lock id, which is also the primary key, so each lock name has at most one row.
     */
    @Id
    private String id;
    /**
     * Name of the instance that holds the lease; null when the lock is free.
     */
    private String instance;
    /**
     * Random token that proves ownership; release matches on it, and lock accepts it to allow the
     * same holder to extend.
     */
    private String key;
    /**
     * Absolute end of the lease; once the current time is past it, other instances may take the
     * row.
     */
    private LocalDateTime expirationTime;
    /**
     * Time of the last successful lock, extend or release.
     */
    private LocalDateTime timestamp;


    
    public String getId() {
        return id;
    }


    
    public void setId(String id) {
        this.id = id;
    }


    
    public String getInstance() {
        return instance;
    }


    
    public void setInstance(String instance) {
        this.instance = instance;
    }


    
    public String getKey() {
        return key;
    }


    
    public void setKey(String key) {
        this.key = key;
    }


    
    public LocalDateTime getExpirationTime() {
        return expirationTime;
    }


    
    public void setExpirationTime(LocalDateTime expirationTime) {
        this.expirationTime = expirationTime;
    }


    
    public LocalDateTime getTimestamp() {
        return timestamp;
    }


    
    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * The with-methods call the setters and return the same object so that updates can be chained;
     * they do not copy it.
     */
    public RdsDistributedLockState withId(String id) {
        setId(id);
        return this;
    }

    public RdsDistributedLockState withInstance(String node) {
        setInstance(node);
        return this;
    }

    public RdsDistributedLockState withKey(String key) {
        setKey(key);
        return this;
    }

    public RdsDistributedLockState withExpirationTime(LocalDateTime expirationTime) {
        setExpirationTime(expirationTime);
        return this;
    }

    public RdsDistributedLockState withTimestamp(LocalDateTime timestamp) {
        setTimestamp(timestamp);
        return this;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("DistributedLock[Id: ")
            .append(id)
            .append(", instance: ")
            .append(instance)
            .append(", key: ")
            .append(key)
            .append(", timestamp: ")
            .append(timestamp)
            .append(", expiration: ")
            .append(expirationTime)
            .append("]")
            .toString();
    }
}
