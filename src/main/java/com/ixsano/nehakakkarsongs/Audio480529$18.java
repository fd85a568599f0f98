package com.ixsano.nehakakkarsongs;

final class Audio480529$18
    implements Runnable
{

    final Audio480529 audio;
    final AudioItem item;

    Audio480529$18(Audio480529 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as a successful load but with no track data, so every track field is blank
        // and only the item's own title and extra are shown.
        audio.removeDialog(3);
        Audio480529.access$5000(audio);
        Audio480529.access$5300(audio);
        audio.itemTitle = item.title;
        audio.trackTitle = "";
        audio.trackAlbum = "";
        audio.trackArtist = "";
        audio.trackExtra = "";
        audio.itemExtra = item.extra;
        Audio480529.access$4700(audio);
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
