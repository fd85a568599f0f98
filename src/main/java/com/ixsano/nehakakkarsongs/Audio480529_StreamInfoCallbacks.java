/*
 * Binds one item to a stream lookup: a resolved track is forwarded with that item to the screen's
 * onTrackInfoReady, and an error can leave its URL in lastFailedUrl.
 */
package com.ixsano.nehakakkarsongs;

final class Audio480529_StreamInfoCallbacks implements MediaCallbacks.Listener
{
    final Audio480529 audio;
    final AudioItem item;

    Audio480529_StreamInfoCallbacks(Audio480529 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track)
    {
        audio.onTrackInfoReady(item, track);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 record the failed URL in lastFailedUrl. Every other code is ignored.
        switch (code)
        {
        default:
            return;

        case -1:
        case -3:
            // A later error overwrites an earlier URL.
            audio.lastFailedUrl = url;
            break;
        }
    }
}
