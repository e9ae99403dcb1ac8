/*
 * Holds one machine's settings and live state as plain mutable fields with a getter and setter for
 * each, grouped into volume, alarm, sleep, snooze, wake-up light, soothing music, line-in, radio,
 * light colour, firmware info, connection and the alarm, sleep and snooze "going" flags. No method
 * checks, clamps or converts a value: each setter stores its argument as given and each getter
 * returns the stored field. The fields have package access, so code in the same package can read
 * or write them directly without going through the accessors.
 */
package com.elmebex.wl_api12;

public class MachineSettings {
    /**
     * volume has no initializer, so it starts at 0, as Java sets every int field, before any
     * setter runs.
     */
    int volume;
    
    //Alarm Settings
    boolean alarmOn = false;
    int alarmHour = 0;
    int alarmMinute = 0;
    int alarmVolume = 0;
    int alarmMode = 0;
    /**
     * Starts at the same value as radioFrequency, but the two are separate fields, so changing one
     * leaves the other unchanged.
     */
    int alarmRadioFrequency = 875;
    int alarmMusicNo = 0;
    
    //Sleep Settings
    boolean sleepOn = false;
    int sleepTime = 0;
    
    //Snooze setting
    boolean snoozeOn = false;
    
    //WU Settings
    int wuLightBrightness = 0;
    int wuLightDuration = 0;
    
    //Soothing Music Settings
    boolean soothingMusicOn = false;
    int soothingMusicNo = 0;
    
    //Line In Mode Settings
    boolean lineInPluggedIn = false;
    
    //Radio Mode Settings
    boolean radioOn = false;
    int radioFrequency = 875;
    
    //Light Settings
    boolean lightOn = false;
    /**
     * lightMode starts at 1, while every other int setting in this class starts at 0.
     */
    int lightMode = 1;
    int lightBrightness = 0;
    /**
     * Each colour channel is its own int with no range check, so a value such as 300 or -5 is
     * stored and returned unchanged.
     */
    int lightRed = 0;
    int lightGreen = 0;
    int lightBlue = 0;
    
    //Info Settings
    String firmwareCountry = "U";
    /**
     * Starts at 0.0 until a value is set.
     */
    double firmwareVersion = 0.0;
    
    //Connected state
    boolean deviceConnected = false;
    
    //Alarm is going off
    boolean alarmGoing = false;
    
    //Sleep is going off
    boolean sleepGoing = false;
    
    //Snooze is going off
    boolean snoozeGoing = false;
    
    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
    
    public boolean isAlarmOn() {
        return alarmOn;
    }

    public void setAlarmOn(boolean alarmOn) {
        this.alarmOn = alarmOn;
    }
    
    public int getAlarmHour() {
        return alarmHour;
    }

    /**
     * The hour is stored without wrapping or validation, so 25 stays 25; the same holds for the
     * minute.
     */
    public void setAlarmHour(int alarmHour) {
        this.alarmHour = alarmHour;
    }
    
    public int getAlarmMinute() {
        return alarmMinute;
    }

    public void setAlarmMinute(int alarmMinute) {
        this.alarmMinute = alarmMinute;
    }
    
    public int getAlarmVolume() {
        return alarmVolume;
    }

    public void setAlarmVolume(int alarmVolume) {
        this.alarmVolume = alarmVolume;
    }
    
    public int getAlarmMode() {
        return alarmMode;
    }

    public void setAlarmMode(int alarmMode) {
        this.alarmMode = alarmMode;
    }
    
    public int getAlarmRadioFrequency() {
        return alarmRadioFrequency;
    }

    public void setAlarmRadioFrequency(int alarmRadioFrequency) {
        this.alarmRadioFrequency = alarmRadioFrequency;
    }
    
    public int getAlarmMusicNo() {
        return alarmMusicNo;
    }

    public void setAlarmMusicNo(int alarmMusicNo) {
        this.alarmMusicNo = alarmMusicNo;
    }
    
    public boolean isSleepOn() {
        return sleepOn;
    }

    public void setSleepOn(boolean sleepOn) {
        this.sleepOn = sleepOn;
    }
    
    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }
    
    public boolean isSnoozeOn() {
        return snoozeOn;
    }

    public void setSnoozeOn(boolean snoozeOn) {
        this.snoozeOn = snoozeOn;
    }
    
    public int getWuLightBrightness() {
        return wuLightBrightness;
    }

    public void setWuLightBrightness(int wuLightBrightness) {
        this.wuLightBrightness = wuLightBrightness;
    }
    
    public int getWuLightDuration() {
        return wuLightDuration;
    }

    public void setWuLightDuration(int wuLightDuration) {
        this.wuLightDuration = wuLightDuration;
    }
    
    public boolean isSoothingMusicOn() {
        return soothingMusicOn;
    }

    public void setSoothingMusicOn(boolean soothingMusicOn) {
        this.soothingMusicOn = soothingMusicOn;
    }
    
    public int getSoothingMusicNo() {
        return soothingMusicNo;
    }

    public void setSoothingMusicNo(int soothingMusicNo) {
        this.soothingMusicNo = soothingMusicNo;
    }
    
    public boolean isLineInPluggedIn() {
        return lineInPluggedIn;
    }

    public void setLineInPluggedIn(boolean lineInPluggedIn) {
        this.lineInPluggedIn = lineInPluggedIn;
    }
    
    public boolean isRadioOn() {
        return radioOn;
    }

    public void setRadioOn(boolean radioOn) {
        this.radioOn = radioOn;
    }
    
    public int getRadioFrequency() {
        return radioFrequency;
    }

    public void setRadioFrequency(int radioFrequency) {
        this.radioFrequency = radioFrequency;
    }
    
    public boolean isLightOn() {
        return lightOn;
    }

    public void setLightOn(boolean lightOn) {
        this.lightOn = lightOn;
    }
    
    public int getLightMode() {
        return lightMode;
    }

    public void setLightMode(int lightMode) {
        this.lightMode = lightMode;
    }
    
    public int getLightBrightness() {
        return lightBrightness;
    }

    public void setLightBrightness(int lightBrightness) {
        this.lightBrightness = lightBrightness;
    }

    public int getLightRed() {
        return lightRed;
    }

    public void setLightRed(int lightRed) {
        this.lightRed = lightRed;
    }

    public int getLightGreen() {
        return lightGreen;
    }

    public void setLightGreen(int lightGreen) {
        this.lightGreen = lightGreen;
    }

    public int getLightBlue() {
        return lightBlue;
    }

    public void setLightBlue(int lightBlue) {
        this.lightBlue = lightBlue;
    }
    
    public String getFirmwareCountry() {
        return firmwareCountry;
    }

    /**
     * Accepts any reference, including null; since the field starts non-null, the getter can
     * return null only after null has been passed here.
     */
    public void setFirmwareCountry(String firmwareCountry) {
        this.firmwareCountry = firmwareCountry;
    }
    
    public double getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(double firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
    
    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    /**
     * Only this flag changes; every other setting keeps its last value when the device is marked
     * as disconnected.
     */
    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
    }
    
    public boolean isAlarmGoing() {
        return alarmGoing;
    }

    /**
     * alarmGoing is independent of alarmOn; the class never links them, so each changes only
     * through its own setter or a direct field write.
     */
    public void setAlarmGoing(boolean alarmGoing) {
        this.alarmGoing = alarmGoing;
    }
    
    public boolean isSleepGoing() {
        return sleepGoing;
    }

    public void setSleepGoing(boolean sleepGoing) {
        this.sleepGoing = sleepGoing;
    }
    
    public boolean isSnoozeGoing() {
        return snoozeGoing;
    }

    /**
     * Like the sleep and alarm flags, snoozeGoing is separate from the matching snoozeOn setting
     * and is not reset by any other method here.
     */
    public void setSnoozeGoing(boolean snoozeGoing) {
        this.snoozeGoing = snoozeGoing;
    }
}
