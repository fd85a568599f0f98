/*
 * A Runnable for a failed track info request: run closes dialog 3 and shows the user a long toast
 * saying the track info could not be got.
 */
package com.ixsano.nehakakkarsongs;

import android.widget.Toast;

final class Audio480529_ShowTrackInfoError
    implements Runnable
{

    final Audio480529 audio;

    Audio480529_ShowTrackInfoError(Audio480529 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the long toast is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
