/*
 * Receives the result of a track info load for one item and shows it in dialog 2, with the item's
 * title and description filling in what the track does not supply.
 */
package com.ixsano.nehakakkarsongs;

final class Audio480529_TrackInfoCallback implements LoadCallback
{
    final Audio480529 audio;
    final AudioItem item;

    Audio480529_TrackInfoCallback(Audio480529 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // With no track info, the track fields are blanked so values from an earlier item are not
        // shown. A track title, when there is one, replaces the item's.
        if(info != null)
        {
            if(info.title != null && info.title.length() > 0)
                audio.trackInfoTitle = info.title;
            // Album and artist are copied as they are, null included, while a null or empty track
            // title keeps the item's title.
            audio.trackInfoAlbum = info.album;
            audio.trackInfoArtist = info.artist;
        } else
        {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
        }
        // Shoutcast and year are blanked in both branches, so none of an earlier item's values
        // survive.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoYear = "";
        // showingTrackInfo is set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.infoTask = null;
        audio.showDialog(2);
    }
}
