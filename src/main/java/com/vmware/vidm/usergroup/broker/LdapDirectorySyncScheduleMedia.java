/*
 * Wraps a SyncSchedule as a media type for reading and updating a directory's sync schedule. The
 * schedule is required and validated in cascade, and unknown JSON keys are ignored. Equality
 * combines the base media state with the schedule.
 */
package com.vmware.vidm.usergroup.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.usergroup.broker.connector.SyncSchedule;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;

/**
 * LdapDirectorySyncScheduleMedia defines directory sync schedule
 * object.
 */
@Schema( name = "LdapDirectorySyncScheduleMedia",
         description = "Represents the Directory Sync Schedule" )
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapDirectorySyncScheduleMedia extends AbstractMediaType
{
    public static final String MEDIA_TYPE = 
        "application/vnd.vmware.vidm.usergroup.directory.sync.schedule+json";
    
    /**
     * Sync schedule.
     */
    @NotNull( message = "syncschedule.is.mandatory" )
    private @Valid SyncSchedule syncSchedule = new SyncSchedule();
    
    /**
     * Default constructor.
     */
    public LdapDirectorySyncScheduleMedia() {
    }
    
    /**
     * The parameter is bound to the syncSchedule JSON key. A null argument replaces the default,
     * and validation will then report syncschedule.is.mandatory.
     */
    public LdapDirectorySyncScheduleMedia(@JsonProperty("syncSchedule") SyncSchedule syncSchedule) {
        this.syncSchedule = syncSchedule;
    }
    
    /**
     * @return the schedule
     */
    public SyncSchedule getSyncSchedule() {
        return this.syncSchedule;
    }
    
    /**
     * @param schedule the schedule to set
     */
    public void setSyncSchedule(SyncSchedule schedule) {
        this.syncSchedule = schedule;
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        
        if ( !super.equals(obj) ) {
            return false;
        }
        
        LdapDirectorySyncScheduleMedia target = (LdapDirectorySyncScheduleMedia) obj;
        return Objects.equals(this.syncSchedule, target.syncSchedule);
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Matches equals by hashing the super hash together with the schedule.
        return Objects.hash(super.hashCode(), this.syncSchedule);
    }
    
}
