/*
 * Bundles three Calendar values, an alarm time, an early alarm time and the current time, with
 * plain getters and setters.
 */
package com.elmebex.wl_api12;

import java.util.Calendar;

public class AlarmTimes {
    /**
     * Fields are package-private, and setters store the given Calendar objects themselves, so
     * later changes to those objects show through the getters.
     */
    Calendar alarmTime;
    Calendar earlyAlarmTime;
    Calendar currentTime;
    
    public Calendar getAlarmTime() {
        return alarmTime;
    }
    
    public void setAlarmTime(Calendar alarmTime) {
        this.alarmTime = alarmTime;
    }
    
    public Calendar getEarlyAlarmTime() {
        return earlyAlarmTime;
    }
    
    public void setEarlyAlarmTime(Calendar earlyAlarmTime) {
        this.earlyAlarmTime = earlyAlarmTime;
    }
    
    public Calendar getCurrentTime() {
        return currentTime;
    }
    
    public void setCurrentTime(Calendar currentTime) {
        this.currentTime = currentTime;
    }
}
