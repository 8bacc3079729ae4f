/*
 * One playlist entry, which the list adapter shows by its title.
 */
package com.talveno.msokoto18;

/**
 * One track of a playlist. The main screen's list shows toString, which is the title.
 */
public class AudioItem {
    /**
     * Used as both the download URL and the track-info request target; null or "" means none.
     */
    public String source;
    public String title;
    public String description;
    public String trackType;

    @Override
    public String toString() {
        return this.title;
    }
}
