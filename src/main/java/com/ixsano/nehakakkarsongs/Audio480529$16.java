package com.ixsano.nehakakkarsongs;

final class Audio480529$16 implements MediaCallbacks.Listener
{
    final Audio480529 audio;
    final AudioItem item;

    Audio480529$16(Audio480529 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedtrack)
    {
        audio.onTrackInfoReady(item, resolvedtrack);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 record the failed URL in lastFailedUrl. Every other code is ignored.
        switch (i)
        {
        default:
            return;

        case -1:
        case -3:
            audio.lastFailedUrl = s;
            break;
        }
    }
}
