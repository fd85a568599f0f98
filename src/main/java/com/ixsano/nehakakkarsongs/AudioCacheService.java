/*
 * Keeps a map of audio items keyed by url and downloads them through a separate downloader
 * service. It also saves and loads that map as named files through saver and loader services.
 * Requests arrive as onStartCommand actions or as AudioCacheApi calls. Results come back as local
 * broadcasts that four inner receivers handle: they update the map, the pending-url set and the
 * download counter, then send AudioCache broadcasts of their own. The receivers and the request
 * methods share activeDownloads, pendingUrls, savingFilename, loadingFilename, queuedLoad and the
 * lastActivity/lastSaved timestamps. Maps are handed to the saver, and taken from the loader,
 * through a static registry keyed by filename.
 */
package com.ixsano.nehakakkarsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements AudioCacheApi {
    /**
     * Static registry shared by every instance, created on the first registration with a non-empty
     * key. A ConcurrentHashMap rejects null keys and values, so registerCacheMap filters out both
     * before writing.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Assigned in onCreate. Every broadcast method and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the file that backs cacheMap, or "" until selectCache sets it. Downloader events
     * tagged with this name are accepted even for urls the map does not hold yet. SAVE_CACHE and
     * LOAD_CACHE fall back to it when they carry no filename.
     */
    String currentFilename = "";
    /**
     * File a save is running for, or "" when none is. startSave drops a second request for the
     * same name while it is set. The saver receiver only acts on results whose FILENAME equals it,
     * then resets it to "".
     */
    private String savingFilename;
    /**
     * Stamped by each status change reported through itemStatusListener and by each load or merge.
     */
    private long lastActivity;
    /**
     * Moved forward only when the saver reports SAVED for savingFilename. hasPendingChanges
     * compares it with lastActivity.
     */
    private long lastSaved;
    /**
     * Number of downloads holding the foreground notification. download raises it before any
     * check, and finishDownload lowers it and clamps it at 0.
     */
    private int activeDownloads;
    /**
     * Urls whose download result this service still waits for; null whenever empty. A pending url
     * makes download return at once, and its result calls finishDownload exactly once, because
     * removePending runs first.
     */
    private Set<String> pendingUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File a load is running for, or "" when none is. loadFile ignores a repeat request for the
     * same name, and the loader receiver clears it when that load ends in any way.
     */
    private String loadingFilename;
    /**
     * Filename to load after the running save ends. Each saver outcome loads it and resets it to
     * "", and loadFile clears it when it starts that same file.
     */
    private String queuedLoad = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update only changes the text and the bar of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns the map's deletion reports into a DELETED broadcast, or into an ERROR broadcast that
     * carries the url and a formatted message containing the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener(){

        @Override
        public void onFileDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
            }
        }
    };
    /**
     * Field initializer. onCreate keeps this map unless it is null or the shared EMPTY map, and
     * attaches the status listener there.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapDeleteListener);

    /**
     * Attached to whichever map is current. Each change stamps lastActivity, which marks the map
     * as unsaved, broadcasts STATUS_CHANGE and then forwards to the optional statusListener.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener(){

        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            AudioCacheService.this.lastActivity = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(url, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(url, status);
            }
        }
    };
    /**
     * Optional extra listener; while it is null, itemStatusListener skips forwarding.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Channel id "audio_cache" matches the channel created in onCreate on API 26 and later.
     * Ongoing plus only-alert-once lets repeated progress updates replace the notification without
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Both timestamps start at 0, so a fresh service reports no changes until the first status
     * change. Example: lastSaved 1000 and a change at 1500 give true until the next SAVED.
     */
    private boolean hasPendingChanges() {
        return this.lastActivity > this.lastSaved;
    }

    /**
     * Saves to currentFilename only when changes are pending. startSave ignores an empty name, so
     * while no file is selected nothing is written. Runs when the last download finishes and in
     * onDestroy.
     */
    private void saveIfChanged() {
        if (this.hasPendingChanges()) {
            System.currentTimeMillis();
            this.startSave(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Null or empty keys are ignored, and a null snapshot removes the key's entry. Example:
     * registerCacheMap(name, map) followed by registerCacheMap(name, null) leaves no entry for
     * name.
     */
    public static void registerCacheMap(String key, AudioCacheMap snapshot) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (snapshot != null) {
                cacheMaps.put(key, snapshot);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything was registered, or for a name never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * The saver only receives the filename as an extra, so the snapshot is registered under that
     * name before the saver starts. A request for the file already being saved is dropped. A save
     * of another file replaces savingFilename, after which results for the earlier file no longer
     * match in the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap snapshot) {
        if (filename == null || filename.length() <= 0 || snapshot == null) {
            return;
        }
        if (filename.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, snapshot);
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILENAME", filename);
        this.savingFilename = filename;
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // below.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Reads a per-file flag from the private "AudioCacheService" preferences under "notfound_"
     * plus the name. The filename must not be null, and an empty name always gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return pref != null ? pref.getBoolean("notfound_" + filename, false) : false;
        }
        return false;
    }

    /**
     * The flag persists across restarts, and apply writes it in the background. Null or empty
     * names are skipped, and nothing in this class clears a flag once it is set.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Created on first use. Adding a url twice keeps one entry, so a repeated DOWNLOADING event
     * still leads to one finishDownload.
     */
    private void markPending(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<String>();
        }
        this.pendingUrls.add(url);
    }

    /**
     * A null url, or a set that is null because nothing is pending, gives false.
     */
    final boolean isPending(String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * Once the last url is removed the set becomes null, and markPending creates a fresh one when
     * needed.
     */
    private void removePending(String url) {
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(url);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    // Leaves the foreground state and saves the cache once no download is active any more.
    private void finishDownload() {
        --this.activeDownloads;
        // The clamp keeps finish calls for results that were never counted (such as downloads
        // started elsewhere and tagged with the current file) from driving the count below 0. The
        // next download then starts again from 1.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            // true also removes the notification shown by startForeground.
            this.stopForeground(true);
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event applies when its AUDIO_CACHE_FILENAME equals
     * currentFilename or when the current map already holds the url, and all others are ignored.
     * The exception is DOWNLOADED, which is also handed to AudioCacheUpdater when tagged with
     * another file. finishDownload only runs for urls tagged with the current file or still
     * pending.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url;
            String action = intent.getAction();
            String requestFilename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so untagged events need the url to be in the
            // current map.
            boolean isCurrent = requestFilename != null && requestFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI");
                // Marks the url pending even when another component started the download, so its
                // later result also goes through finishDownload.
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(url))) {
                    String filePath = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.markPending(url);
                    AudioCacheService.this.broadcastDownloading(url, filePath);
                }
                return;
            }
            if ("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI");
                // Without a url nothing can be matched or forwarded, so the event is dropped.
                if (url == null || url.length() <= 0) return;
                if (isCurrent || AudioCacheService.this.cacheMap.hasItem(url)) {
                    String filePath = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.TO_PATH");
                    // The downloaded flag is stored before the status changes to DOWNLOADED.
                    AudioCacheService.this.cacheMap.setDownloaded(url, true);
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY", false);
                    // The autoplay intent travels with the download's extras, and a cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before removePending, which would otherwise make isPending return
                    // false.
                    boolean shouldBroadcastDownloaded = isCurrent || AudioCacheService.this.isPending(url);
                    AudioCacheService.this.removePending(url);
                    // DOWNLOADED goes out for every accepted url, whether or not this service
                    // counted the download.
                    AudioCacheService.this.broadcastDownloaded(url, filePath);
                    if (shouldBroadcastDownloaded) {
                        AudioCacheService.this.finishDownload();
                    }
                }
                // A download tagged with another cache file is passed to AudioCacheUpdater with
                // all of its original extras plus KEY and PATH, so that file's map can record it.
                // The result returns to AudioCacheUpdaterReceiver. Untagged downloads and those
                // without a target path are not passed on.
                if (!isCurrent) {
                    String targetPath = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.TO_PATH");
                    if (requestFilename != null && !requestFilename.isEmpty() && url != null && !url.isEmpty() && targetPath != null && !targetPath.isEmpty()) {
                        Intent upd = new Intent("com.ixsano.nehakakkarsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            upd.putExtras(intent.getExtras());
                        }
                        upd.putExtra("com.ixsano.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME", requestFilename);
                        upd.putExtra("com.ixsano.nehakakkarsongs.extra.KEY", url);
                        upd.putExtra("com.ixsano.nehakakkarsongs.extra.PATH", targetPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, upd);
                    }
                }
                return;
            }
            if ("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(url))) {
                    // Byte counts arrive as longs and are cast to int for setProgress. Example:
                    // total 4,000,000 and progress 1,000,000 show the bar a quarter full.
                    long progress = intent.getLongExtra("com.ixsano.nehakakkarsongs.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.ixsano.nehakakkarsongs.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.TO_PATH");
                    CharSequence contentText = "";
                    if (filePath != null) {
                        // Shows only the last path segment. It splits on '/' or, if there is none,
                        // on '\\'. "/a/b/song.mp3" shows "song.mp3"; a path with neither
                        // separator is shown whole.
                        int separator = filePath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = filePath.lastIndexOf('\\');
                        }
                        contentText = separator >= 0 ? filePath.substring(separator + 1) : filePath;
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(contentText).setProgress((int) total, (int) progress, false).build();
                    // Same id as the notification that download passes to startForeground, so
                    // progress updates that foreground notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // The CANCELLED status is stored for every accepted url, but only counted downloads
            // lower activeDownloads.
            if ("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(url))) {
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(url)) {
                        AudioCacheService.this.removePending(url);
                        AudioCacheService.this.finishDownload();
                    }
                }
                return;
            }
            if ("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI");
                // The ERROR status is stored for every accepted url, and the broadcast that
                // follows depends on whether the downloader sent a message.
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(url))) {
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A message from the downloader goes out with its url. Without one, a
                        // plain error with FILE "" is sent.
                        AudioCacheService.this.broadcastErrorMessage(url, message);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // As with CANCELLED, only a download tagged with the current file or still
                    // pending ends here.
                    if (isCurrent || AudioCacheService.this.isPending(url)) {
                        AudioCacheService.this.removePending(url);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts. Each outcome counts only when FILENAME equals
     * savingFilename. It then clears savingFilename so another save of that file may start, and
     * starts any queued load. Only SAVED moves lastSaved, so after CANCELLED or ERROR the changes
     * stay pending and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsano.nehakakkarsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    long now = System.currentTimeMillis();
                    // Status changes stamped after this moment make hasPendingChanges true again.
                    AudioCacheService.this.lastSaved = now;
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoad != null && AudioCacheService.this.queuedLoad.length() > 0) {
                        // loadFile clears queuedLoad itself only when it starts the load. The
                        // reset below also covers the case where loadFile returned early because
                        // that file is already loading.
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoad);
                        AudioCacheService.this.queuedLoad = "";
                    }
                }
                return;
            }
            if ("com.ixsano.nehakakkarsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoad != null && AudioCacheService.this.queuedLoad.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoad);
                        AudioCacheService.this.queuedLoad = "";
                    }
                }
                return;
            }
            if ("com.ixsano.nehakakkarsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoad != null && AudioCacheService.this.queuedLoad.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoad);
                        AudioCacheService.this.queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts. A plain load only acts for currentFilename or
     * loadingFilename. A MERGE_AND_DELETE load folds another file's map into the current one and
     * then removes that file. Failures of a merge-and-delete load send no error broadcast.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsano.nehakakkarsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: the map the loader registered under filename takes over the
                    // listeners, mergeFrom is called on it with the current map, and it becomes
                    // the current map under currentFilename. Then the source file is deleted in
                    // the background, flagged not found and dropped from the registry. Nothing
                    // changes when filename is the current file or no map was registered for it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixsano.nehakakkarsongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = AudioCacheService.this.mapDeleteListener;
                                cacheMap.statusListener = AudioCacheService.this.itemStatusListener;
                                // Skipped when the loaded map already is the current one or no
                                // current map exists, so the map never merges with itself.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // Registering it under currentFilename lets selectCache and
                                // getCacheMap for the current file find the merged map.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of the deletion is not used.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){

                                        @Override
                                        public void onDeletionComplete(boolean done) {
                                        }
                                    });
                                    task.execute(new String[]{filePath});
                                }
                                // The flag lets isNotFound tell later callers that this file no
                                // longer exists.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    // Removes the source file's registry entry now that its
                                    // content sits in the current map.
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // LOADED is sent only when a merge took place, so a merge attempt with no
                        // registered map stays silent.
                        if (merged) {
                            AudioCacheService.this.lastActivity = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A LOADED for any file other than the current one only ends its load, so a late
                    // result for a file the service has moved away from does not replace the map.
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // selectCache takes the map registered under filename, attaches the
                        // listeners and merges the previous map into it. If the loader registered
                        // nothing, selectCache installs an empty map and starts another load of
                        // the same file.
                        AudioCacheService.this.selectCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedLoad)) {
                            AudioCacheService.this.queuedLoad = "";
                        }
                        AudioCacheService.this.lastActivity = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared after the broadcast, so loadFile accepts new requests for this
                        // file again.
                        AudioCacheService.this.loadingFilename = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
                return;
            }
            // Only the load that is still running may report a cancel.
            if ("com.ixsano.nehakakkarsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if ("com.ixsano.nehakakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
                // A missing file during a merge-and-delete is only flagged; markNotFound ignores a
                // null or empty name.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixsano.nehakakkarsongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // For a plain load of the running file, a missing file is reported as a plain
                // ERROR and the load slot is freed.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if ("com.ixsano.nehakakkarsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixsano.nehakakkarsongs.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors and errors for files no longer loading are dropped
                // without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were tagged with another cache file.
     * Each SAVED with a key sends DOWNLOADED, and only pending keys also end a download. CANCELLED
     * and ERROR send nothing and only end a pending download.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsano.nehakakkarsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY", false);
                    // The forwarded extras bring back the original AUTOPLAY flag and intent, so
                    // playback can start once the other file is updated.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Example: a download starts under file A, and the service then switches to
                    // file B, whose map lacks the url. The DOWNLOADED event is then forwarded
                    // here, and this result is what calls finishDownload for it.
                    boolean shouldBroadcastDownloaded = AudioCacheService.this.isPending(key);
                    if (shouldBroadcastDownloaded) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.ixsano.nehakakkarsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
                return;
            }
            if ("com.ixsano.nehakakkarsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * Sets up shared statics, the notification channel and the map, then registers the four
     * receivers. The null checks make a repeated call register nothing twice, and broadcastManager
     * must be assigned before any registration.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The network checks and the cache folder for downloads, which the maps share.
        NetworkChecker.context = this.getApplicationContext();
        // getExternalFilesDir returns null when external storage is unavailable; a null parent
        // makes this path the bare name "audio".
        AudioCacheMap.folder = new File(this.getExternalFilesDir(null), "audio").getPath();
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so progress updates make no sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps the download notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The existing map is kept unless it is null or the shared EMPTY map, and in both cases it
        // gets the status listener.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
        }
        this.cacheMap.statusListener = this.itemStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixsano.nehakakkarsongs.FileDownloader.broadcast.ERROR");
            // Every broadcast sent here carries the DEFAULT category, and an intent only matches a
            // filter that lists each of its categories.
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixsano.nehakakkarsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixsano.nehakakkarsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts each registration with no save in progress, so stale results cannot
                // match.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixsano.nehakakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixsano.nehakakkarsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixsano.nehakakkarsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Same for loads: no load is in progress after registration.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixsano.nehakakkarsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixsano.nehakakkarsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no result arrives during teardown. saveIfChanged runs
     * while cacheMap is still set, and startSave registers the map for the saver, so the final
     * save can finish after this field is cleared. Listeners are detached so the registered map no
     * longer calls back into this service.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Cleared before saveIfChanged, so an earlier save of the same file still running
            // cannot block the final save.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent that carries an action; unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals("com.ixsano.nehakakkarsongs.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.ixsano.nehakakkarsongs.AudioCache.action.SAVE_CACHE")) {
            String saveFilename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
            // Example: SAVE_CACHE with no filename while currentFilename is "x" saves "x". When
            // neither is set, saveFile gets an empty name and startSave ignores it.
            if ((saveFilename == null || saveFilename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                saveFilename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixsano.nehakakkarsongs.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed since the last
            // SAVED.
            if (!onlyIfChanged || this.hasPendingChanges()) {
                this.saveFile(saveFilename);
            }
        } else if (action.equals("com.ixsano.nehakakkarsongs.AudioCache.action.LOAD_CACHE")) {
            String loadFilename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores a name that is still empty.
            if ((loadFilename == null || loadFilename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                loadFilename = this.currentFilename;
            }
            this.loadFile(loadFilename);
        } else if (action.equals("com.ixsano.nehakakkarsongs.AudioCache.action.SET_ITEM")) {
            // no-op
        } else if (action.equals("com.ixsano.nehakakkarsongs.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixsano.nehakakkarsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY_INTENT");
            this.download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixsano.nehakakkarsongs.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI");
            this.deleteItem(from);
        }
        // After killing the service, the system does not recreate it with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Like the other AudioCacheApi queries, this returns a default (false, CacheItem.empty() or
     * "") once onDestroy has cleared the map.
     */
    @Override
    public boolean hasItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(url);
        }
        return false;
    }

    @Override
    public CacheItem getItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * Makes filename's map current. With no registered map, a new empty map is registered under
     * that name and a load starts, and the old entries are not merged. With a registered map, the
     * listeners move to it, and when forSetVisible is set the previous map is merged into it via
     * mergeFrom. The previous map keeps its listeners.
     */
    final void selectCache(String filename, boolean forSetVisible) {
        AudioCacheMap fileCache = AudioCacheService.getCacheMap(filename);
        if (fileCache == null) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
            this.cacheMap.statusListener = this.itemStatusListener;
            AudioCacheService.registerCacheMap(filename, this.cacheMap);
            this.loadFile(filename);
        } else {
            fileCache.deleteListener = this.mapDeleteListener;
            fileCache.statusListener = this.itemStatusListener;
            if (forSetVisible && this.cacheMap != null && fileCache != this.cacheMap) {
                fileCache.mergeFrom(this.cacheMap);
            }
            this.cacheMap = fileCache;
        }
        // Set last, after the map is in place, for either path.
        this.currentFilename = filename;
    }

    @Override
    public void updateProgress(String url, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.updateProgress(url, progress);
        }
    }

    @Override
    public void setItemStatus(String url, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(url, status);
        }
    }

    @Override
    public void setItemFlag(String url, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(url, flag);
        }
    }

    public void setPlaybackPosition(String url, int position) {
        if (this.cacheMap != null) {
            this.cacheMap.setPlaybackPosition(url, position);
        }
    }

    @Override
    public boolean isDownloaded(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(url);
        }
        return false;
    }

    @Override
    public String getFilePath(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(url);
        }
        return "";
    }

    /**
     * Same as download without overwrite or autoplay, so a file already cached is reported as
     * ALREADY_IN_CACHE.
     */
    @Override
    public boolean enqueueDownload(String url) {
        return this.download(url, false, false, null);
    }

    /**
     * Null and empty names are ignored, and a request for the file already loading is dropped. No
     * MERGE_AND_DELETE extra is added, so results take the loader receiver's plain path.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILENAME", filename);
        this.loadingFilename = filename;
        this.startService(intent);
        if (filename.equals(this.queuedLoad)) {
            this.queuedLoad = "";
        }
    }

    /**
     * Saves the current map under the given name, and startSave ignores an empty name.
     */
    final void saveFile(String filename) {
        this.startSave(filename, this.cacheMap);
    }

    /**
     * Returns true when the url is already pending, already cached or now started. The foreground
     * state is taken before any check, and each path that leaves no pending url calls
     * finishDownload. Example: with activeDownloads 0 and the file on disk, the count goes to 1,
     * then back to 0, and the notification is removed.
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending url returns true without counting it again.
        if (this.isPending(url)) return true;
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
        if (this.cacheMap != null && url != null && url.length() > 0) {
            // A cached copy is used unless overwrite is set. If the downloaded flag is set but the
            // file is gone, the url is downloaded again.
            if (!overwrite && this.cacheMap.isDownloaded(url)) {
                String filePath = this.cacheMap.getFilePath(url);
                File audioFile = new File(filePath);
                if (audioFile.exists()) {
                    this.cacheMap.setStatus(url, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(url, filePath);
                    this.finishDownload();
                    return true;
                }
            }
            if (NetworkChecker.isOnline()) {
                this.cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                File folder = new File(this.cacheMap.getFolder());
                // Creates the cache folder if needed before the downloader writes into it.
                folder.mkdirs();
                String localFilename = this.cacheMap.generateFilename(url);
                this.cacheMap.setFilename(url, localFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI", url);
                intent.putExtra("com.ixsano.nehakakkarsongs.extra.TO_PATH", this.cacheMap.getFilePath(url));
                intent.putExtra("com.ixsano.nehakakkarsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY", autoplay);
                // Tagging with the current file lets FileDownloaderReceiver accept the results. If
                // the service switches files first, the result goes through AudioCacheUpdater
                // instead.
                intent.putExtra("com.ixsano.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.ixsano.nehakakkarsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixsano.nehakakkarsongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.ixsano.nehakakkarsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(intent);
                // Pending from the moment of the request, so a second download call returns early.
                this.markPending(url);
                return true;
            }
        }
        // Returns false for a null or empty url, when no map is set, or when offline. Nothing
        // started, so the foreground state taken above ends here.
        this.finishDownload();
        return false;
    }

    /**
     * Returns false with no map, for a null or empty url, while offline, or when the url is not
     * flagged downloaded. It returns true once a deletion starts, when the file was already
     * missing, or when the stored path is empty.
     */
    @Override
    public boolean deleteItem(final String url) {
        if (this.cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        if (!NetworkChecker.isOnline() || !this.cacheMap.isDownloaded(url)) {
            return false;
        }
        final String filePath = this.cacheMap.getFilePath(url);
        if (filePath != null && filePath.length() > 0) {
            final File file = new File(filePath);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){

                    @Override
                    public void onDeletionComplete(boolean success) {
                        // Runs when the task completes, and uses whatever cacheMap is current at
                        // that time; after onDestroy there is none, and the flags stay.
                        if (success) {
                            AudioCacheService.this.setItemFlag(url, false);
                            AudioCacheService.this.setItemStatus(url, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(url, filePath);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{filePath}));
                        }
                    }
                });
                task.execute(new String[]{filePath});
                return true;
            }
            // The file is already gone, so the flags are cleared at once without a DELETED
            // broadcast.
            this.cacheMap.setDownloaded(url, false);
            this.cacheMap.setStatus(url, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Like every broadcast below, this goes only through LocalBroadcastManager, so only receivers
     * in this process see it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // Receivers get the enum constant's name as a string, for example "DOWNLOADED".
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.STATUS", status.name());
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILE", url);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI", url);
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for fresh downloads and for updates reported by AudioCacheUpdater, always with the url
     * and the target path.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI", url);
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the file already on disk and does not download it again.
     */
    private void broadcastAlreadyInCache(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI", url);
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI", url);
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so the filename alone tells which file's operation
     * was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE extra, so receivers cannot tell which file or url
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the url as the first argument, which goes into FILE next to ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    // The message is passed on in the FILE extra.
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixsano.nehakakkarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILE", message);
        this.broadcastManager.sendBroadcast(intent);
    }

}
