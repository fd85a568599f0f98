/*
 * Runs playlist load, expand, save and cancel requests on a background worker, one queued intent
 * at a time, and reports each outcome as a local broadcast. LOAD reads a stored playlist file and
 * may reject it by age. EXPAND rebuilds the current playlist from four string-array resources and
 * can then save it. SAVE writes the current playlist to a private file. Every step records a
 * status name in shared preferences, which the static query methods read back. The static current
 * playlist links the steps: a successful load or expansion replaces it, while expansion and saving
 * read it.
 */
package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480529_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. It is set after a successful load or
     * expansion, or from outside through setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent and never cleared in this class. It stays true for the rest of this
     * instance's life, so later LOAD and EXPAND requests handled by the same instance also report
     * cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
     * broadcast send its name, so it must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the storage job of the latest load or save so that CANCEL and onDestroy can mark it
     * cancelled.
     */
    private volatile Playlist.Storage storage;

    public Audio480529_PlaylistManager()
    {
        super("Audio480529_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of zero, which turns the age check in loadPlaylist
     * off. A LOAD intent without that extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.action.LOAD", null, context, Audio480529_PlaylistManager.class);
        intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, too old,
     * cancelled or marked failed. A missing file sets NOT_FOUND and an unreadable one
     * ERROR_LOADING. A cancelled or failed storage returns null without touching the status, so it
     * stays LOADING. The clock is read before loading, so age is measured from the start of the
     * request. Example: a file saved two days ago, checked against the default one-day limit, has
     * an age of 172,800,000 ms, above 86,400,000 ms, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        storage = new Playlist.Storage();
        Playlist playlist = null;
        if(storage != null)
        {
            PlaylistStatus failure;
            try
            {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if(!storage.isCancelled() && storage.state != Playlist.Storage.State.FAILED)
                {
                    long age = now - storage.savedTime;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(storage, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hands the playlist to the audio service before returning. The static current
                    // playlist is only replaced later by onHandleIntent, after its cancellation
                    // check.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status from the same preferences file that setStatus writes, giving UNKNOWN when
     * none has been stored. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix()
    {
        return "com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously. A
     * status query made right after this returns therefore sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
     * and an error broadcast. A failed write takes the same path after its stack trace is printed.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.Storage(playlist);
            if(storage == null)
                return;
            try
            {
                storage.state = Playlist.Storage.State.RUNNING;
                DataOutputStream dataoutputstream = null;
                try
                {
                    // MODE_PRIVATE replaces any existing file with this name.
                    dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    storage.write(dataoutputstream);
                    storage.state = Playlist.Storage.State.FINISHED;
                }
                catch(IOException ioexception)
                {
                    storage.state = Playlist.Storage.State.FAILED;
                    throw ioexception;
                }
                finally
                {
                    // flush runs inside the try, so close still runs in the finally if flushing
                    // fails. An IOException from either call reaches the outer catch and ends in
                    // ERROR_SAVING.
                    if(dataoutputstream != null)
                    {
                        try
                        {
                            dataoutputstream.flush();
                        }
                        finally
                        {
                            dataoutputstream.close();
                        }
                    }
                }
                // Only reached when the write, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the ERROR broadcast with the current status name, which tells the receiver which step
     * failed. The filename and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * isLoading and isSaving both accept EXPANDING, so each of them is also true during an
     * expansion.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /** True while a load, an expansion or a save is under way. */
    static boolean isProcessing(ContextWrapper contextwrapper)
    {
        return isLoading(contextwrapper) || isSaving(contextwrapper);
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The local broadcaster must exist before any intent is handled, since every outcome is
        // sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A storage job is marked cancelled only when it is pending or running and the status is
        // not SAVING, so a save under way when the service is destroyed keeps its state. The
        // expander is cancelled under the same pending-or-running rule.
        if(status != PlaylistStatus.SAVING && storage != null && (storage.state == Playlist.Storage.State.PENDING || storage.state == Playlist.Storage.State.RUNNING))
            storage.state = Playlist.Storage.State.CANCELLED;
        if(expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and leaves the status unchanged.
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result. A CANCEL that arrives during loading
                // therefore reports CANCELLED_LOADING even if a playlist was read.
                if(cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist == null)
                {
                    // Reached when loadPlaylist returned null without cancellation. The status
                    // sent is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when storage
                    // ended FAILED without an exception.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                } else
                if(playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        } else
        if("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
                String playlistId = playlist.id;
                // Resource ids default to 0 and are passed unchecked to getStringArray. Each extra
                // must name an existing string-array resource, or Resources.NotFoundException is
                // thrown.
                int filesResId = intent.getIntExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // Only an empty filename turns saving off here. A null filename keeps the extra's
                // value and then fails in savePlaylist with ERROR_SAVING.
                if("".equals(filename))
                    saveAfterExpanding = false;
                else
                    saveAfterExpanding = intent.getBooleanExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else
                if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The expander takes the current playlist's id and name and copies its
                        // title, category, description and version. The expanded playlist keeps
                        // those values while its tracks come from the four resource arrays.
                        expander = new Playlist.Expander(playlist.id, playlist.name);
                        if(expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.version = playlist.version;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Only a cancelled expander leads to CANCELLED_EXPANDING. Otherwise a null result,
                // for example when resources were unavailable, gives ERROR_EXPANDING.
                if(expander == null || !expander.isCancelled())
                {
                    if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error for the
                        // file.
                        if(saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // Reached only when there was no current playlist to expand.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else
        if("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // The filename extra goes to savePlaylist unchecked. A missing extra gives null, which
            // savePlaylist turns into ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME"));
        } else
        if("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent is delivered, while onHandleIntent waits
        // its turn on the worker, so a CANCEL can reach a job already running. The volatile fields
        // make these writes visible to the worker thread.
        if(intent != null && "com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(storage != null)
                storage.state = Playlist.Storage.State.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // CANCEL is still passed to super, so it is also queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
