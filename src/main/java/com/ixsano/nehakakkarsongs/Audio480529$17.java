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
        Audio480529.access$5000(audio);
        audio.itemTitle = item.title;
        // With no track info, the track fields are blanked so values from an earlier item are not
        // shown.
        if(trackinfo != null)
        {
            audio.trackTitle = trackinfo.title;
            audio.trackAlbum = trackinfo.album;
            audio.trackArtist = trackinfo.artist;
        } else
        {
            audio.trackTitle = "";
            audio.trackAlbum = "";
            audio.trackArtist = "";
        }
        audio.trackExtra = "";
        audio.itemExtra = item.extra;
        Audio480529.access$4700(audio);
        // infoReady is set before dialog 2 is shown.
        audio.infoReady = true;
        Audio480529.access$5300(audio);
        audio.showDialog(2);
    }
}
