package com.vmware.vidm.common.tracing.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A CloudWatch alarm state change as sent in the alarm's notification: the alarm name, its new state, when it
 * changed, and the trigger (metric and threshold) that fired it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudWatchAlarm {

   @JsonProperty("AlarmName")
   private String alarmName;

   @JsonProperty("NewStateValue")
   private String newStateValue;

   @JsonProperty("StateChangeTime")
   @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
   private Date stateChangeTime;

   @JsonProperty("Trigger")
   private Trigger trigger;

   public String getAlarmName() {
      return alarmName;
   }

   public void setAlarmName(String alarmName) {
      this.alarmName = alarmName;
   }

   public String getNewStateValue() {
      return newStateValue;
   }

   public void setNewStateValue(String newStateValue) {
      this.newStateValue = newStateValue;
   }

   public Date getStateChangeTime() {
      return stateChangeTime;
   }

   public void setStateChangeTime(Date stateChangeTime) {
      this.stateChangeTime = stateChangeTime;
   }

   public Trigger getTrigger() {
      return trigger;
   }

   public void setTrigger(Trigger trigger) {
      this.trigger = trigger;
   }
}
