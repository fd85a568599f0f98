/*
 * Holds the screen and one item; run fills the screen's track info fields from that item alone and
 * swaps dialog 3 for dialog 2.
 */
package com.ixsano.nehakakkarsongs;

final class Audio480529_ShowItemInfo
    implements Runnable
{

    final Audio480529 audio;
    final AudioItem item;

    Audio480529_ShowItemInfo(Audio480529 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as a successful load but with no track data, so every track field is blank
        // and only the item's own title and description are shown.
        audio.removeDialog(3);
        // Clearing both fields here, as the load callback does, leaves the screen with no item or
        // task outstanding.
        audio.pendingItem = null;
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoYear = "";
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
