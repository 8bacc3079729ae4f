package com.talveno.msokoto18;

/**
 * Opens dialog 2 for an item without any looked-up details. Every info text field is left empty.
 */
final class Audio439990$18 implements Runnable {
    final Audio439990 audio;
    final AudioItem item;

    Audio439990$18(final Audio439990 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio439990.access$5300(this.audio);
        // Unlike the lookup path, access$5500 runs here before the fields are filled rather than
        // after access$5100.
        Audio439990.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        final String empty = "";
        this.audio.infoDetail = empty;
        this.audio.infoPrimary = empty;
        this.audio.infoSecondary = empty;
        this.audio.infoExtra = "";
        this.audio.infoSource = this.item.source;
        Audio439990.access$5100(this.audio);
        this.audio.showingInfo = true;
        this.audio.showDialog(2);
    }
}
