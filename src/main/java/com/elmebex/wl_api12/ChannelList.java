/*
 * Keeps favourite channels in insertion order; callers add at the end and remove by list position.
 */
package com.elmebex.wl_api12;

import java.util.ArrayList;

/**
 * The favourite radio channels, stored by Gson under CHANNEL_LIST in WLPreferences.
 */
public class ChannelList {
    /**
     * Gson writes and reads this field under the name channels, so renaming it would leave stored
     * lists unread.
     */
    ArrayList<Channel> channels = new ArrayList<Channel>();

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public void addChannel(Channel channel) {
        channels.add(channel);
    }

    /**
     * An index outside 0 to size-1 throws IndexOutOfBoundsException; later channels shift down by
     * one.
     */
    public void removeChannel(int position) {
        channels.remove(position);
    }
}
