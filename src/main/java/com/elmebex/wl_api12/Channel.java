/*
 * Holds a single channel value set once by the constructor and read back through getChannel; the
 * class offers no setter.
 */
package com.elmebex.wl_api12;

/**
 * One favourite radio channel, in units of 0.1 MHz (875 is 87.5 MHz). 0 marks the "No record"
 * placeholder row.
 */
public class Channel {
    int channel;

    public Channel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }
}
