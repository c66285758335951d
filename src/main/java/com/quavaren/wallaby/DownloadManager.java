/*
 * Keeps a process-wide record of downloaded podcast episodes. Each record is persisted as one JSON
 * string per file name in the "downloads" shared preferences, and indexed in memory both by file
 * name and by media link. Construction loads those entries, drops any that fail to parse, and
 * reconciles them with the download directory through clean(), which deletes untracked files and
 * restarts downloads whose files are absent. newDownload registers an episode and hands it to
 * DownloadService through startDownload, which needs a live context; close() clears the context
 * and getInstance attaches a new one. Download holds each record and converts it to JSON for
 * storage and to a Parcel for intents.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages downloads of podcast episodes
 */
public class DownloadManager
{

    /**
     * Gives the timestamp part of new file names, so the same link downloaded in different seconds
     * gets a different name.
     */
    public static final SimpleDateFormat FILENAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    public static final SimpleDateFormat EPISODE_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);

    /**
     * Created lazily by getInstance; volatile so that the double-checked locking there publishes a
     * fully constructed instance.
     */
    public static volatile DownloadManager __instance;

    /**
     * Set to null by close() and restored by getInstance; startDownload does nothing while it is
     * null.
     */
    public Context _context;
    public final ConnectivityManager _connectivityManager;
    public final SharedPreferences _sharedPreferences;
    /**
     * Keyed by file name, the same key used in shared preferences; _downloadsByLink holds the same
     * Download objects keyed by media link, and each add or remove in this class updates both
     * maps.
     */
    public final ArrayMap<String,Download> _downloads;
    public final ArrayMap<String,Download> _downloadsByLink;

    /**
     * Resolved lazily by getDownloadsDir and left null while the app's external directory cannot
     * be obtained.
     */
    public File _downloadDirectory;

    public DownloadManager(Context context) {
        _context = context;
        _connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _sharedPreferences = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);

        //noinspection ResultOfMethodCallIgnored
        getDownloadsDir(); //Create directory if necessary

        // Keys whose JSON fails to parse are collected here and removed from preferences in one
        // batched edit after the loop.
        List<String> corrupted = new ArrayList<>();
        Map<String,?> load = _sharedPreferences.getAll();
        _downloads = new ArrayMap<>(load.size());
        _downloadsByLink = new ArrayMap<>(load.size());

        for(String key : load.keySet()) {
            String json = (String) load.get(key);
            try {
                Download d = new Download(new JSONObject(json));
                _downloads.put(key, d);
                _downloadsByLink.put(d.downloadLink, d);
            } catch (JSONException e) {
                corrupted.add(key);
            }
        }

        if(corrupted.size() > 0) {
            SharedPreferences.Editor spe = _sharedPreferences.edit();
            for(String key : corrupted) {
                spe.remove(key);
            }
            spe.apply();
        }

        // Reconciling needs a mounted volume and a resolved directory; otherwise stray files and
        // missing downloads stay as they are until a later clean().
        if(isStorageAvailable()) {
            clean();
        }
    }

    /**
     * The second check inside the lock stops two threads from both constructing an instance; when
     * an instance exists but close() cleared its context, the context passed here is attached
     * instead.
     */
    public static DownloadManager getInstance(Context context) {
        if(__instance == null) {
            synchronized(DownloadManager.class) {
                if(__instance == null) {
                    __instance = new DownloadManager(context);
                }
            }
        } else if(__instance._context == null) {
            synchronized(DownloadManager.class) {
                if(__instance._context == null) {
                    __instance._context = context;
                }
            }
        }

        return __instance;
    }

    /**
     * clean() runs before the context is dropped because it may start downloads, and starting a
     * download needs the context.
     */
    public void close() {
        clean();
        _context = null;
    }

    /**
     * Matches directory contents against tracked file names: each file with a tracked name is
     * ticked off, untracked files are deleted except ".tmp" files, and tracked names left over are
     * downloaded again when a network is connected. For example, with "a.mp3" and "b.mp3" tracked
     * and a directory holding "a.mp3", "x.mp3" and "b.mp3.tmp", x.mp3 is deleted, the temp file is
     * kept, and b.mp3 is started again.
     */
    public final void clean() {
        if(!getDownloadsDir())
            return;

        ArrayList<String> toAdd = new ArrayList<>(_downloads.keySet());
        ArrayList<File> toRemove = new ArrayList<>();
        // A missing or unreadable directory makes listFiles return null, so clean() stops there;
        // the getDownloadsDir check above covers only the missing-path case.
        File[] files = _downloadDirectory.listFiles();
        if(files == null)
            return;
        for(File f : Arrays.asList(files)) {
            if(!toAdd.remove(f.getName())) {
                toRemove.add(f);
            }
        }

        for(File f : toRemove) {
            // DownloadService writes into a ".tmp" file next to the target path while a transfer
            // runs, so these files are left in place.
            if (!f.getName().endsWith(".tmp")) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        // Without a connection, missing files stay tracked and are retried on the next clean().
        if(isNetworkConnected()) {
            for (String filename : toAdd) {
                Download d = _downloads.get(filename);
                if (d == null) continue;
                startDownload(d);
            }
        }
    }

    /**
     * Returns false for an unknown key. Otherwise it removes the record from both maps and from
     * preferences, deletes the file, and sends a local broadcast carrying the file name.
     */
    public boolean deleteDownload(String key) {
        Download d = _downloads.remove(key);
        if(d == null) return false;

        _downloadsByLink.remove(d.downloadLink);
        _sharedPreferences.edit().remove(key).apply();

        File f = new File(d.filePath);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
        LocalBroadcastManager.getInstance(_context)
                .sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED")
                .putExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME", key));

        return true;
    }

    /**
     * The lookup is by media link, so any episode object with the same link finds the record.
     */
    public Download getDownload(FeedItem episode) {
        return _downloadsByLink.get(episode.getMediaLink());
    }

    /**
     * Returns true once the external podcasts directory is resolved, and caches the first success.
     * The result of mkdirs is not checked, so true does not prove that the directory exists.
     */
    public final boolean getDownloadsDir() {
        if(_downloadDirectory == null) {
            _downloadDirectory = _context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            if (_downloadDirectory == null)
                return false;

            //noinspection ResultOfMethodCallIgnored
            _downloadDirectory.mkdirs();
        }
        return true;
    }

    /**
     * Podcast ids are stored as strings, so the feed id goes through String.valueOf before the
     * comparison; the result is ordered by Download.compareTo.
     */
    public List<Download> getDownloadsForPodcast(AudioRssFeed feed) {
        String seek = String.valueOf(feed.getId());
        ArrayList<Download> ret = new ArrayList<>(_downloads.size());
        for(Download d : _downloads.values()) {
            if(seek.equals(d.podcastId)) {
                ret.add(d);
            }
        }

        Collections.sort(ret);
        return ret;
    }

    public boolean isNetworkConnected()
    {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Both the storage-state check and the directory lookup must pass; getDownloadsDir may also
     * resolve and cache the directory as a side effect.
     */
    public boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && getDownloadsDir();
    }

    /**
     * Returns the existing record, without restarting it, when the media link is already tracked.
     * Returns null when no directory is available or the record cannot be turned into JSON.
     * Otherwise it persists the record under its file name and starts the download.
     */
    public Download newDownload(AudioRssFeed feed, FeedItem episode, EventTrackerInterface tracker) {
        Download persistedDuplicate = _downloadsByLink.get(episode.getMediaLink());

        if(persistedDuplicate != null)
            return persistedDuplicate;

        if(!getDownloadsDir())
            return null;

        Date now = new Date();
        // Names join the link's hash code, an underscore, the FILENAME_FORMAT timestamp and
        // ".mp3"; the file name is also the preferences key.
        String filename = episode.getMediaLink().hashCode() + "_"
                + FILENAME_FORMAT.format(now) + ".mp3";
        String path = _downloadDirectory.getPath() + File.separator + filename;

        String episodeDate = episode.getDateString(EPISODE_DATE_FORMAT);

        Download download = new Download(filename, path, String.valueOf(feed.getId()), episode,
                episode.getTitle(), episodeDate, now, episode.getMediaLink());

        String json = download.toJson();

        //Don't persist or download if we can't turn it into JSON
        if(json == null)
            return null;

        _downloads.put(filename, download);
        _downloadsByLink.put(download.downloadLink, download);
        _sharedPreferences.edit().putString(filename, json).apply();

        if(tracker != null) {
            // The count includes the download just added: n = 4 logs "< 5", n = 5 logs "< 10", and
            // n = 25 or more logs "> 25".
            int n = _downloads.size();
            String range = (n < 5) ? "< 5"
                    : ((n < 10) ? "< 10"
                    : ((n < 25) ? "< 25"
                    : "> 25"));

            tracker.logEvent(EventTrackerInterface.EventType.DOWNLOAD_CLICK, range);
        }

        startDownload(download);
        return download;
    }

    /**
     * The service gets the media link as the intent data and the target path in the SaveAs extra.
     */
    public final void startDownload(Download d) {
        if(_context == null) return;
        Intent download = new Intent(_context, DownloadService.class);
        download.setData(Uri.parse(d.downloadLink))
                .putExtra("com.quavaren.wallaby.SaveAs", d.filePath);
        _context.startService(download);
    }

    /**
     * percent starts at -1 in every constructor and is neither written to JSON nor parcelled, so
     * it does not survive a reload.
     */
    public static class Download implements Comparable<Download>, Parcelable {
        public final FeedItem episode;
        public final String episodeName;
        public final String fileName;
        public final String filePath;
        public final String podcastId;
        public final Date downloadDate;
        public final String episodeDate;
        public final String downloadLink;
        public int percent;

        public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
            @Override
            public Download createFromParcel(Parcel parcel) {
                return new Download(parcel);
            }

            @Override
            public Download[] newArray(int i) {
                return new Download[i];
            }
        };

        /**
         * Reads the short keys written by toJson; any missing key throws JSONException, which the
         * manager's constructor treats as a corrupted entry.
         */
        public Download(JSONObject jo) throws JSONException {
            percent = -1;
            fileName = jo.getString("fn");
            filePath = jo.getString("fp");
            podcastId = jo.getString("id");
            episode = new FeedItem(jo.getJSONObject("ep"));
            episodeName = jo.getString("en");
            episodeDate = jo.getString("ed");
            downloadDate = new Date(jo.getLong("dd"));
            downloadLink = jo.getString("dl");
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other puts values into the wrong fields.
         */
        public Download(Parcel in) {
            percent = -1;
            fileName = in.readString();
            filePath = in.readString();
            podcastId = in.readString();
            episode = in.readParcelable(FeedItem.class.getClassLoader());
            episodeName = in.readString();
            episodeDate = in.readString();
            downloadDate = new Date(in.readLong());
            downloadLink = in.readString();
        }

        public Download(String fileName,
                         String filePath,
                         String podcastId,
                         FeedItem episode,
                         String episodeName,
                         String episodeDate,
                         Date downloadDate,
                         String downloadLink) {
            percent = -1;
            this.fileName = fileName;
            this.filePath = filePath;
            this.podcastId = podcastId;
            this.episode = episode;
            this.episodeName = episodeName;
            this.episodeDate = episodeDate;
            this.downloadDate = downloadDate;
            this.downloadLink = downloadLink;
        }

        /**
         * Returns null instead of throwing when a value cannot be stored, and newDownload then
         * refuses the download.
         */
        public String toJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("fn", fileName);
                jo.put("fp", filePath);
                jo.put("id", podcastId);
                jo.put("ep", episode.toJson());
                jo.put("en", episodeName);
                jo.put("ed", episodeDate);
                jo.put("dd", downloadDate.getTime()); //Stored as epoch milliseconds
                jo.put("dl", downloadLink);
            } catch(JSONException e) {
                return null;
            }
            return jo.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(fileName);
            parcel.writeString(filePath);
            parcel.writeString(podcastId);
            parcel.writeParcelable(episode, i);
            parcel.writeString(episodeName);
            parcel.writeString(episodeDate);
            parcel.writeLong(downloadDate.getTime());
            parcel.writeString(downloadLink);
        }

        /**
         * Compares such that episode date descends, download date descends, episode name ascends
         *
         * @param that The Download to compare to this Download
         * @return A negative integer, zero, or a positive integer as this object is
         * less than, equal to, or greater than the specified object.
         */
        @Override
        public int compareTo(Download that) {
            // The comparison arguments are swapped so that later episode dates sort first; ties
            // fall back to later download dates first, then to names in ascending order.
            int c = that.episode.getDate().compareTo(this.episode.getDate());
            if(c == 0) c = that.downloadDate.compareTo(this.downloadDate);
            // A null name on either side leaves c at 0.
            if(c == 0 && this.episodeName != null && that.episodeName != null) c = this.episodeName.compareTo(that.episodeName);
            return c;
        }
    }
}
