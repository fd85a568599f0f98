package com.ixsano.nehakakkarsongs;

final class Audio480529$17 implements LoadCallback
{
    final Audio480529 audio;
    final AudioItem item;

    Audio480529$17(Audio480529 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // With no track info, the track fields are blanked so values from an earlier item are not
        // shown. A track title, when there is one, replaces the item's.
        if(trackinfo != null)
        {
            if(trackinfo.title != null && trackinfo.title.length() > 0)
                audio.trackInfoTitle = trackinfo.title;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoArtist = trackinfo.artist;
        } else
        {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoYear = "";
        // showingTrackInfo is set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.infoTask = null;
        audio.showDialog(2);
    }
}
