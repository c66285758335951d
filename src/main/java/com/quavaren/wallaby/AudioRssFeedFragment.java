/*
 * Shows an audio feed as a list, keeps each row's episode download state current, and plays
 * episodes either in an embedded player or in a separate activity. Two maps link downloads to rows
 * in both directions: filename to row position, and row position to download record. onResponse
 * rebuilds both maps whenever the feed loads. Once onStart binds DownloadService, the connection
 * rebuilds the active-download set and registers this fragment for the service's start, progress,
 * cancel and complete callbacks. Each callback updates the maps and row positions, and the adapter
 * calls updateAdapterViewForDownload to draw the button or progress ring for a row.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class AudioRssFeedFragment extends RssFeedFragment implements DownloadService.DownloadServiceListener {
    private static final String TAG = "AudioRssFeedFragment";

    public EventTrackerInterface _eventTracker;
    public DownloadManager _downloadManager;
    public DownloadService _downloadService;
    /**
     * Row positions whose files the bound service reports as downloading; initializeDownloadLists
     * rebuilds it from scratch each time.
     */
    public final TreeSet<Integer> _activeDownloads = new TreeSet<>();

    /**
     * Inverse of _downloadsByPosition; every removal path drops the entry from both maps so the
     * two stay consistent.
     */
    public final HashMap<String, Integer> _positionsByFilename = new HashMap<>();
    /**
     * Filename to the progress ring currently bound to that download's row, so progress callbacks
     * can update the ring without rebinding the row; rows get recycled, so stale entries are
     * pruned on rebind and the map is cleared on new adapter data.
     */
    public final HashMap<String, ProgressRingController> _activeDownloadViews = new HashMap<>();
    public final HashMap<Integer, DownloadManager.Download> _downloadsByPosition = new HashMap<>();

    public AudioRssFeed _podcast;
    public AudioFeedPlayerFragment _playerFragment;

    /**
     * Builds arguments for a fragment created elsewhere; SELECTED_INDEX is read once by onResponse
     * to open the player at that row after the first load.
     */
    public static Bundle makeFragmentArguments(AudioRssFeed feature, int selectedIndex) {
        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
        args.putInt("com.quavaren.wallaby.SELECTED_INDEX", selectedIndex);
        return args;
    }

    /**
     * Sets no SELECTED_INDEX, so nothing is selected from the arguments.
     */
    public static AudioRssFeedFragment newInstance(final AudioRssFeed feature, boolean isInScroller) {
        AudioRssFeedFragment instance = new AudioRssFeedFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final FeedAdapter createAdapter() {
        return new AudioFeedAdapter();
    }

    @Override
    public final ArrayList<FeedItem> getDownloads() {
        List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        ArrayList<FeedItem> episodes = new ArrayList<>(downloads.size());
        for (DownloadManager.Download download : downloads) {
            episodes.add(download.episode);
        }
        return episodes;
    }

    /**
     * Recomputes which rows are downloading, and does nothing until both the adapter and the bound
     * service exist. Example: old set {2,5}, service reports files mapped to rows 5 and 7; the new
     * set is {5,7}, rows 5 and 7 get fresh percents and are notified, then row 2, left in the old
     * set, is notified so its ring can hide.
     */
    public final void initializeDownloadLists() {
        if (_adapter != null && _downloadService != null) {
            // The copy is taken before clearing so that rows which stopped downloading can still
            // be notified below.
            Set<Integer> oldDownloadSet = new ArraySet<>(_activeDownloads);
            _activeDownloads.clear();

            List<String> currentDownloads = _downloadService.getActiveDownloads();
            Log.d(TAG, "initializeDownloadLists: old " + oldDownloadSet.size() + ", current " + currentDownloads.size());
            Integer key;
            for (String filename : currentDownloads) {
                // Active filenames that map to no row in this list are skipped.
                key = _positionsByFilename.get(filename);
                if (key != null) {
                    _activeDownloads.add(key);
                    DownloadManager.Download download = _downloadsByPosition.get(key);
                    if (download != null) {
                        download.percent = _downloadService.getPercentForDownload(filename);
                    }
                    oldDownloadSet.remove(key);
                    notifyPositionChanged(key);
                }
            }
            Log.d(TAG, "initializeDownloadLists: remaining old " + oldDownloadSet.size());
            for (Integer pos : oldDownloadSet) {
                notifyPositionChanged(pos);
            }

            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Expects _feature to be set by the superclass by now, since it is cast to AudioRssFeed
        // here; a host that is not an EventTrackerInterface makes attaching fail with a
        // descriptive ClassCastException.
        super.onAttach(context);
        try {
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement EventTrackerInterface");
        }

        _downloadManager = DownloadManager.getInstance(context);
        _podcast = (AudioRssFeed) _feature;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only unbinds and removes the listener while a service reference is held; after
        // onServiceDisconnected the reference is null and both steps are skipped.
        _downloadManager.close();

        if (_downloadService != null) {
            _downloadService.removeDownloadServiceListener(this);
            requireContext().unbindService(_downloadServiceConnection);
            _downloadService = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding and the deletion receiver are used only when the podcast supports downloads;
        // onStop checks the same condition, so register and unregister stay paired.
        if (_podcast.hasDownload()) {
            Context context = requireContext();
            // An already connected service is reused across stop and start; it is only released in
            // onDestroy.
            if (_downloadService == null) {
                context.bindService(new Intent(context, DownloadService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(_downloadDeletedReceiver, new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_podcast.hasDownload()) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_downloadDeletedReceiver);
        }
    }
    
    @Override
    public void onClick(final ProgressRingController views) {
        // The ring's tag holds its row position; tapping a ring for a row with no download record
        // does nothing.
        final Integer position = (Integer) views.getTag();
        final DownloadManager.Download download = _downloadsByPosition.get(position);
        if (download != null) {
            String message = getString(R.string.alert_message_cancel_download);
            final AlertDialogFragment alert = AlertDialogFragment.newInstance(download.episodeName, message, true);
            alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                    // Confirming cancels the transfer if the service is bound, deletes the stored
                    // download, drops both map entries and refreshes the row and the active set.
                    if (_downloadService != null) {
                        _downloadService.cancelDownload(download.fileName);
                    }
                    _downloadManager.deleteDownload(download.fileName);
                    _positionsByFilename.remove(download.fileName);
                    _downloadsByPosition.remove(position);
                    notifyPositionChanged(position);
                    initializeDownloadLists();
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {}
            });
            alert.show(getChildFragmentManager(), "alert");
        }
    }

    @Override
    public void onResponse(List<FeedItem> feedItems) {
        _positionsByFilename.clear();
        _downloadsByPosition.clear();

        for (int i = 0; i < feedItems.size(); i++) {
            FeedItem item = feedItems.get(i);

            DownloadManager.Download download = _downloadManager.getDownload(item);
            if (download != null) {
                _positionsByFilename.put(download.fileName, i);
                _downloadsByPosition.put(i, download);
            }
        }

        List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        // Removes from the returned list every download already placed on a feed row, leaving only
        // those to append.
        Iterator<DownloadManager.Download> iterator = downloads.iterator();
        while (iterator.hasNext()) {
            if (_positionsByFilename.containsKey(iterator.next().fileName)) {
                iterator.remove();
            }
        }

        int pos = feedItems.size();
        for (DownloadManager.Download download : downloads) {
            // While the favorites filter button is selected, only favorited extra downloads are
            // appended.
            if (_favoritesButton == null || !_favoritesButton.isSelected() || _favoriteManager.isFavorite(download.episode)) {
                feedItems.add(download.episode);
                _positionsByFilename.put(download.fileName, pos);
                _downloadsByPosition.put(pos, download);
                pos++;
            }
        }

        // The base class receives the extended list, and the active set is rebuilt afterwards so
        // it sees the new positions.
        super.onResponse(feedItems);
        initializeDownloadLists();

        if (getArguments() != null && getArguments().containsKey("com.quavaren.wallaby.SELECTED_INDEX")) {
            // remove the selected index so this is only done on first load
            Bundle localArgs = getArguments();

            int selectedIndex = localArgs.getInt("com.quavaren.wallaby.SELECTED_INDEX");
            selectItem(selectedIndex, true);

            localArgs.remove("com.quavaren.wallaby.SELECTED_INDEX");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For inline player types, a container for the embedded player is added to the layout;
        // selectItem adds the player fragment to it.
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            return null;
        }

        if (_podcast.getPlayerType() != AudioRssFeed.PlayerType.FULLSCREEN) {
            FrameLayout playerFragmentContainer = new FrameLayout(requireContext());
            playerFragmentContainer.setId(R.id.bottom_feature_container);

            ViewGroup viewParent = null;
            // Inside a SwipeRefreshLayout the container goes into its first ViewGroup child, not
            // the refresh layout itself; otherwise it goes into the root.
            if (rootView instanceof SwipeRefreshLayout) {
                for (int i = 0; i < rootView.getChildCount(); i++) {
                    if (rootView.getChildAt(i) instanceof ViewGroup) {
                        viewParent = (ViewGroup) rootView.getChildAt(i);
                        break;
                    }
                }
            }
            if (viewParent == null) {
                viewParent = rootView;
            }

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // BOTTOM appends the container last, and any other inline type puts it before the last
            // child. Example: with 3 children, BOTTOM uses index 3 and the others use 2; with no
            // children the index is -1, which ViewGroup.addView treats as append.
            int index = _podcast.getPlayerType() == AudioRssFeed.PlayerType.BOTTOM ? viewParent.getChildCount() : viewParent.getChildCount() - 1;
            viewParent.addView(playerFragmentContainer, index, params);
        }

        return rootView;
    }

    @Override
    public final void onFeedItemClick(int position) {
        if (_isSingleViewMode) {
            super.onFeedItemClick(position);
        } else {
            selectItem(position, true);
        }
    }

    public final void selectItem(int position, boolean doViewEvent) {
        // Full-screen players, and lists shown in a scroller, start a new activity on every call.
        // Otherwise the first call creates the embedded player, and later calls pass the new items
        // and position to it.
        if (_podcast.getPlayerType() == AudioRssFeed.PlayerType.FULLSCREEN || _isInScroller) {
            startActivity(AudioFeedActivity.createIntent(requireContext(), _podcast, _items, position));
        } else if (_playerFragment == null) {
            _playerFragment = AudioFeedPlayerFragment.newInstance(_podcast, _items, position, false, doViewEvent);
            getChildFragmentManager().beginTransaction().add(R.id.bottom_feature_container, _playerFragment).commit();
        } else {
            _playerFragment.setItems(_items, position);
        }
    }

    @Override
    public final void onListUpdated() {
        // The active set is refreshed on every list update; auto-starting the player happens only
        // on the first update.
        initializeDownloadLists();
        
        if (_firstListLoad) {
            _firstListLoad = false;
            // The player opens on the first row with doViewEvent false, so this automatic start is
            // not treated as a user view.
            if (_podcast.startWithPlayer() && !_items.isEmpty()) {
                selectItem(0, false);
            }
        }
    }

    //region Download Service

    public boolean _firstListLoad = true;

    @Override
    public final void onDownloadClick(final int position, boolean isDownloadComplete) {
        final DownloadManager.Download download;
        if (isDownloadComplete) {
            download = _downloadsByPosition.get(position);
            if (download != null) {
                String message = getString(R.string.alert_message_delete_download);
                final AlertDialogFragment alert = AlertDialogFragment.newInstance(download.episodeName, message, true);
                alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                        _downloadManager.deleteDownload(download.fileName);
                        _positionsByFilename.remove(download.fileName);
                        _downloadsByPosition.remove(position);
                        notifyPositionChanged(position);
                        initializeDownloadLists();
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {}
                });
                alert.show(getChildFragmentManager(), "alert");
            }
        } else {
            AlertDialogFragment alert = null;

            // Network is checked before storage, so with both unavailable only the no-network
            // alert appears.
            if (!_downloadManager.isNetworkConnected()) {
                // No network connection
                alert = AlertDialogFragment.newInstance(R.string.alert_message_no_network_connection, false);
            } else if (!_downloadManager.isStorageAvailable()) {
                // Storage unavailable
                alert = AlertDialogFragment.newInstance(R.string.alert_message_storage_not_available, false);
            } else {
                FeedItem item = _items.get(position);
                // A null item is handled like a failed creation. On success only the maps are
                // filled; the row is shown as active once the service reports the file and
                // initializeDownloadLists runs.
                download = item != null ? _downloadManager.newDownload(_podcast, item, _eventTracker) : null;
                if (download != null) {
                    _positionsByFilename.put(download.fileName, position);
                    _downloadsByPosition.put(position, download);
                } else {
                    // Failed to create download file
                    alert = AlertDialogFragment.newInstance(R.string.alert_message_download_failed, false);
                }
            }

            if (alert != null) {
                alert.show(getChildFragmentManager(), "alert");
            }
        }
    }

    @Override
    public void onFileDownloadStarted(String filename) {
        Log.d(TAG, "onFileDownloadStarted: " + filename);
        if (!_positionsByFilename.containsKey(filename)) {
            List<FeedItem> items = _items;
            for (int i = 0; i < items.size(); i++) {
                if (!_downloadsByPosition.containsKey(i)) {
                    DownloadManager.Download download = _downloadManager.getDownload(items.get(i));
                    if (download != null && download.fileName != null && download.fileName.equals(filename)) {
                        _downloadsByPosition.put(i, download);
                        _positionsByFilename.put(filename, i);

                        notifyPositionChanged(i);
                        break;
                    }
                }
            }
        }
        initializeDownloadLists();
    }

    @Override
    public void onFileDownloadCanceled(String filename) {
        // remove returns the row position; a filename not mapped to any row is ignored, and its
        // stored download is left in place.
        Integer position = _positionsByFilename.remove(filename);
        Log.d(TAG, "onFileDownloadCanceled: " + position + " - " + filename);
        if (position != null) {
            _downloadsByPosition.remove(position);
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(filename);
            _downloadManager.deleteDownload(filename);

            notifyPositionChanged(position);
            initializeDownloadLists();
        }
    }

    @Override
    public void onFileProgressUpdate(String filename, int percent) {
        Integer position = _positionsByFilename.get(filename);
        Log.d(TAG, "onFileProgressUpdate: " + filename + " " + percent + "% position " + position);
        if (position != null) {
            DownloadManager.Download download = _downloadsByPosition.get(position);
            if (download != null) {
                download.percent = percent;
            }

            ProgressRingController progressView = _activeDownloadViews.get(filename);
            if (progressView != null) {
                Log.d(TAG, "onFileProgressUpdate: update view for position " + position);
                progressView.setProgress(percent);
            } else {
                Log.d(TAG, "onFileProgressUpdate: no view for position " + position);
                notifyPositionChanged(position);
            }
        }
    }

    @Override
    public void onFileDownloadComplete(String filename) {
        Integer position = _positionsByFilename.get(filename);
        Log.d(TAG, "onFileDownloadComplete: " + position + " - " + filename);
        if (position != null) {
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(filename);

            notifyPositionChanged(position);

            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void updateAdapterViewForDownload(int position, ItemViewHolder playerViews) {
        // remove stale views
        Set<String> keysToRemove = _activeDownloadViews.entrySet().stream()
                .filter(entry -> entry.getValue().equals(playerViews.downloadProgressController))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        Log.d(TAG, "updateAdapterViewForDownload: position " + position + ", existing views " + keysToRemove.size());
        for (String key : keysToRemove) {
            _activeDownloadViews.remove(key);
        }

        DownloadManager.Download download = _downloadsByPosition.get(position);
        // Selected means the row has any download record, either in progress or complete.
        playerViews.downloadButton.setSelected(download != null);

        if (_activeDownloads.contains(position) && download != null) {
            playerViews.downloadButton.setVisibility(View.INVISIBLE); // use INVISIBLE to avoid change in layout
            if (playerViews.downloadProgressController != null) {
                playerViews.downloadProgressController.show();
                // A negative percent is shown as 0.
                playerViews.downloadProgressController.setProgress(Math.max(download.percent, 0));

                _activeDownloadViews.put(download.fileName, playerViews.downloadProgressController);
            }
        } else {
            playerViews.downloadButton.setVisibility(View.VISIBLE);
            if (playerViews.downloadProgressController != null) {
                playerViews.downloadProgressController.hide();
            }
        }
    }

    @Override
    public final void updateAdapterViewForDownload(int position, Holder playerViews) {
        DownloadManager.Download download = _downloadsByPosition.get(position);
        playerViews.downloadButton.setSelected(download != null);

        if (_activeDownloads.contains(position) && download != null) {
            playerViews.downloadButton.setVisibility(View.INVISIBLE); // use INVISIBLE to avoid change in layout
            if (playerViews.downloadProgressController != null) {
                playerViews.downloadProgressController.show();
                playerViews.downloadProgressController.setProgress(Math.max(download.percent, 0));
            }
            _activeDownloadViews.put(download.fileName, playerViews.downloadProgressController);
        } else {
            playerViews.downloadButton.setVisibility(View.VISIBLE);
            if (playerViews.downloadProgressController != null) {
                playerViews.downloadProgressController.hide();
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    public final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to DownloadService; get the service instance from the binder
            DownloadService.LocalBinder downloadBinder = (DownloadService.LocalBinder) service;
            // The active set is built from the service's current state before the listener is
            // added, so later callbacks apply to up-to-date maps.
            _downloadService = downloadBinder.getService();

            initializeDownloadLists();
            _downloadService.addDownloadServiceListener(AudioRssFeedFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes onDestroy skip removing the listener and unbinding.
            _downloadService = null;
        }
    };

    /**
     * Handles downloads deleted by other components. Only filenames mapped to a row are processed;
     * the row is refreshed through the data-set change in initializeDownloadLists, which runs only
     * while the adapter and service are present.
     */
    public final BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME")) {
                String fileName = intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME");
                Integer position = _positionsByFilename.remove(fileName);
                if (position != null) {
                    _downloadsByPosition.remove(position);

                    initializeDownloadLists();
                }
            }
        }
    };

    //endregion

    public class AudioFeedAdapter extends FeedAdapter {
        public AudioFeedAdapter() {
            super();
        }

        @Override
        public void setData(List<FeedItem> items) {
            // New data means every row will be rebound, so all ring registrations are dropped and
            // rebuilt during binding.
            _activeDownloadViews.clear();
            super.setData(items);
        }
    }
}
