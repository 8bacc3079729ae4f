package com.talveno.msokoto18;

/**
 * Fills the info fields for one item from a track-info lookup, then switches from dialog 3 to
 * dialog 2.
 */
final class Audio439990$17 implements TrackInfoListener {
    final Audio439990 audio;
    final AudioItem item;

    Audio439990$17(final Audio439990 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed first so it is never left open under dialog 2.
        this.audio.removeDialog(3);
        Audio439990.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        if (info != null) {
            this.audio.infoPrimary = info.primaryText;
            this.audio.infoSecondary = info.secondaryText;
            this.audio.infoDetail = info.detailText;
        } else {
            final Audio439990 audio = this.audio;
            final String empty = "";
            this.audio.infoDetail = empty;
            audio.infoPrimary = empty;
            this.audio.infoSecondary = empty;
        }
        // infoExtra is cleared on both paths so text from an earlier item never carries over.
        this.audio.infoExtra = "";
        this.audio.infoSource = this.item.source;
        Audio439990.access$5100(this.audio);
        // showingInfo is set before showDialog(2) is called.
        this.audio.showingInfo = true;
        Audio439990.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
