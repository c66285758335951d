/*
 * Downloads episode files on IntentService's worker thread, one request at a time. Each file is
 * written into a ".tmp" file beside its target and renamed to the target on success.
 * onStartCommand runs first on the main thread and registers the file name in _percents and
 * _canceled, which onHandleIntent and cancelDownload then read and update; an intent whose name is
 * not registered is skipped. Start, progress, cancel and completion events are posted to the main
 * looper, where they reach the registered listeners. Bound clients reach the instance through
 * LocalBinder to add listeners, query progress and request cancellation.
 */
package com.quavaren.wallaby;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Service for downloading podcasts
 */
public class DownloadService extends IntentService
{
    public OkHttpClient _okHttpClient;

    public final LocalBinder _binder = new LocalBinder();
    public final ArrayList<DownloadServiceListener> _listeners = new ArrayList<>(1);
    /**
     * Hashtable keeps these maps synchronized, because the main thread and the worker thread both
     * use them; both maps are keyed by file name, not by full path.
     */
    public final Hashtable<String,Integer> _percents = new Hashtable<>(1);
    public final Hashtable<String,Boolean> _canceled = new Hashtable<>(1);
    /**
     * Bound to the main looper, so every listener callback runs on the main thread.
     */
    public final Handler _handler;

    public DownloadService() {
        super("DownloadService");
        _handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application is attached only now, not yet in the constructor.
        if(getApplication() instanceof WallabyCommonApplication) {
            _okHttpClient = ((WallabyCommonApplication)getApplication()).getOkHttpClient();
        } else {
            _okHttpClient = new OkHttpClient.Builder().build();
        }
    }

    public void addDownloadServiceListener(DownloadServiceListener c) {
        if(!_listeners.contains(c))
            _listeners.add(c);
    }

    /**
     * Only flags a name that onStartCommand registered and whose entry is still present; the
     * worker sees the flag before it starts or after its next read. Returns false for unknown
     * names.
     */
    public boolean cancelDownload(String filePath) {
        if(_canceled.containsKey(filePath)) {
            _canceled.put(filePath, true);
            return true;
        }
        return false;
    }

    public List<String> getActiveDownloads() {
        return new ArrayList<>(_percents.keySet());
    }

    /**
     * -1 means registered but with no percentage known yet, either because the transfer has not
     * started or because its length is unknown.
     */
    public int getPercentForDownload(String filename) {
        Integer p = _percents.get(filename);
        // -2 marks a file that is not a known download
        return (p == null) ? -2 : p;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Streams the response in 1 KB reads, checking the cancel flag after each read and posting a
     * progress event whenever the whole-number percentage changes. A non-200 status, an
     * IOException, a cancel or a failed rename ends in a cancel event; otherwise a complete event
     * is sent. Both map entries are removed at the end in every case past the first check.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        if(!intent.hasExtra("com.quavaren.wallaby.SaveAs"))
            return;

        String filePath = intent.getStringExtra("com.quavaren.wallaby.SaveAs");
        final File f = new File(filePath);
        File tf = new File(filePath + ".tmp");
        final String filename = f.getName();

        // A name without an entry in _canceled is skipped, with no event posted.
        if(!_canceled.containsKey(filename)) return;
        if(_canceled.get(filename)) {
            //Cancelled before we actually started
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadServiceListener l : _listeners) {
                        l.onFileDownloadCanceled(filename);
                    }
                }
            });
            _percents.remove(filename);
            _canceled.remove(filename);
            return;
        }

        Response r = null;
        InputStream is = null;
        OutputStream os = null;

        final String url = intent.getDataString();
        boolean cancel = false;
        // -1 means no progress known yet
        int lastPosted = -1;
        try {
            r = _okHttpClient.newCall(new Request.Builder().url(url).get().build()).execute();
            boolean ok = r.code() == 200;
            if(ok) {
                final long max = r.body().contentLength();
                // OkHttp reports -1 when the length is unknown; no percentages are then computed,
                // and the stored value stays -1.
                boolean indeterminate = max <= 0;
                if(!indeterminate) {
                    lastPosted = 0;
                }
                if(!indeterminate) {
                    final int percent = lastPosted;
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (DownloadServiceListener l : _listeners) {
                                l.onFileProgressUpdate(filename, percent);
                            }
                        }
                    });
                }

                is = r.body().byteStream();
                os = new BufferedOutputStream(new FileOutputStream(tf));

                long ttl = 0;
                int count;
                byte[] data = new byte[1024];

                while((count = is.read(data, 0, data.length)) >= 0) {
                    if(_canceled.get(filename)) {
                        cancel = true;
                        break;
                    }

                    ttl += count;
                    if(!indeterminate) {
                        // Multiplying before dividing keeps whole-percent precision; for example,
                        // 1024 of 2048 bytes gives 102400 / 2048 = 50.
                        final int percent = (int)((100 * ttl) / max);
                        // Posting only on a change limits main-thread work to about one event per
                        // percentage point.
                        if (percent != lastPosted) {
                            _percents.put(filename, percent);
                            lastPosted = percent;
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (DownloadServiceListener l : _listeners) {
                                        l.onFileProgressUpdate(filename, percent);
                                    }
                                }
                            });
                        }
                    }
                    os.write(data, 0, count);
                }
            } else {
                Log.e("DownloadService", "Unexpected response while downloading: " + r.code() + " " + r.message());
                cancel = true;
            }
        } catch(IOException e) {
            Log.e("DownloadService", "IOException downloading file: " + url + " to " + filePath, e);
            cancel = true;
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch(IOException e) {
                    Log.e("DownloadService", "IOException closing output stream", e);
                }
            }

            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    Log.e("DownloadService", "IOException closing input stream", e);
                }
            }
        }

        // A cancelled or failed transfer discards only the temp file. On success, any existing
        // file at the target path is deleted first, and a failed rename is then reported as a
        // cancel.
        if(cancel) {
            //noinspection ResultOfMethodCallIgnored
            tf.delete();
        } else {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            cancel = !tf.renameTo(f);
        }

        if(cancel) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadServiceListener l : _listeners) {
                        l.onFileDownloadCanceled(filename);
                    }
                }
            });
        } else {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    for(DownloadServiceListener l : _listeners) {
                        l.onFileDownloadComplete(filename);
                    }
                }
            });
        }

        // After removal, getPercentForDownload returns -2 and cancelDownload returns false for
        // this name.
        _percents.remove(filename);
        _canceled.remove(filename);
    }

    /**
     * Runs on the main thread for each start request before the parent call queues the intent, so
     * the map entries exist before the worker looks them up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.hasExtra("com.quavaren.wallaby.SaveAs")) {
            final String path = intent.getStringExtra("com.quavaren.wallaby.SaveAs");
            final String filename = new File(path).getName();
            _percents.put(filename, -1);
            _canceled.put(filename, false);
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadServiceListener l : _listeners) {
                        l.onFileDownloadStarted(filename);
                    }
                }
            });
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void removeDownloadServiceListener(DownloadServiceListener c) {
        _listeners.remove(c);
    }

    /**
     * Works only for in-process binding, because it hands back the service object itself.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public interface DownloadServiceListener {
        void onFileDownloadCanceled(String filename);
        void onFileDownloadComplete(String filename);
        void onFileDownloadStarted(String filename);
        void onFileProgressUpdate(String filename, int percent);
    }
}
