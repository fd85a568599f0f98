package com.ixsano.nehakakkarsongs;

import android.widget.Toast;

final class Audio480529$19
    implements Runnable
{

    final Audio480529 audio;

    Audio480529$19(Audio480529 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the long toast is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
