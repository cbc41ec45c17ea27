/*
 * Declares conversions from asynchronous task records to task media, singly and as a list, with
 * unmatched target properties ignored without warnings.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.TaskMedia;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public abstract class TaskMapper {
    public abstract TaskMedia toTaskMedia(AsyncTask task);
    public abstract List<TaskMedia> toTaskMedia(List<AsyncTask> taskList);
}
