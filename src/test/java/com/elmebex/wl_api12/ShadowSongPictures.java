/*
 * Robolectric shadow of MediaMetadataRetriever that remembers the path given to setDataSource.
 * getEmbeddedPicture answers from the pictures map by that path, and gives null when a test stored
 * nothing there.
 */
package com.elmebex.wl_api12;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/** Robolectric's MediaMetadataRetriever, also giving the embedded pictures tests describe. */
@Implements(MediaMetadataRetriever.class)
public class ShadowSongPictures extends ShadowMediaMetadataRetriever {
    /**
     * Static, so a stored picture stays for every retriever and every later test until it is
     * removed.
     */
    static final Map<String, byte[]> pictures = new HashMap<>();
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
        // Calling super keeps Robolectric's own data-source handling.
        super.setDataSource(path);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return pictures.get(path);
    }
}
